/*
 * Keeps one process-wide log file location and appends text lines to it. initLogFn must run with a
 * context that has an activity before appendLog can write. Until then every append returns false.
 * A later init call moves every writer to the new location.
 */
package ane.firefps.jextHub;

import com.adobe.fre.FREContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Base class of the hub's functions: the log file that the hub and its loaded modules write to. */
public class AneFuncBase {
	/** The log file, chosen from the context of the latest call. */
	protected static File _logFile = null;

	/** Places the log at <app files dir>/jextHub.log. */
	public static void initLogFn( FREContext context ) {
		// A null context, or one without an activity, leaves the previous log file in place.
		if( context != null && context.getActivity() != null )
			_logFile = new File( context.getActivity().getApplicationContext().getFilesDir(), "jextHub.log" );
	}

	/** Appends one line (CRLF-terminated) to the log; false when there is no log yet or the write fails. */
	public static boolean appendLog( String text ) {
		if( _logFile == null )
			return false;
		try {
			// The file is opened in append mode and closed after each line, so earlier lines
			// survive.
			Writer w = new FileWriter( _logFile, true );
			w.append( text ).append( "\r\n" );
			w.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
