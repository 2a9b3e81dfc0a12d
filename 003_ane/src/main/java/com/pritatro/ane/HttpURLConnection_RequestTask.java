/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and reports the outcome to
 * ActionScript as a status event with level "httpRequest_result". The caller sets m_reqMethod and
 * m_apiContext, then executes the task with the full URL as its first parameter. doInBackground
 * fills m_requestURL, m_status and the body text. onPostExecute then wraps them in a JSON-shaped
 * string with the body Base64-encoded.
 */
package com.pritatro.ane;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.adobe.fre.FREContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** HttpURLConnection_RequestTask */
final class HttpURLConnection_RequestTask extends AsyncTask<String, Void, String>
{
	private static final String TAG = "AndroidExt.HttpRequest";

	public String m_requestURL;
	public String m_reqMethod = "get";		// "get" sends GET, anything else sends POST
	public String m_extPostData;
	public FREContext m_apiContext;
	/**
	 * Stays 0 when the request fails before a response code is read, so ActionScript sees
	 * statusCode 0 for connection errors.
	 */
	public int m_status = 0;

	@Override
	protected String doInBackground(String... params)
	{
		String result = "";
		String strReq = params[0];			// full URL with query; for POST the query is sent as the body

		result = doRequest(strReq);

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// Base64 lets any body, including quotes and newlines, sit inside a JSON string; NO_WRAP
		// keeps it on one line. getBytes uses the platform default charset.
		String strBase64edResult = Base64.encodeToString((result != null) ? (result.getBytes()) : ("null".getBytes()), Base64.NO_WRAP);

		//json
		StringBuilder sbResult = new StringBuilder();
		sbResult.append("{");
		sbResult.append("\"url\":\"").append(m_requestURL != null ? (m_requestURL) : "null").append("\"");
		sbResult.append(",\"result\":\"").append(strBase64edResult).append("\"");
		// The status is written unquoted, so ActionScript reads it as a number.
		sbResult.append(",\"statusCode\":").append(m_status);
		sbResult.append("}");

		// With no context set, the result is dropped and nothing is dispatched.
		if (null != m_apiContext) {
			m_apiContext.dispatchStatusEventAsync(sbResult.toString(), "httpRequest_result");
		}
	}

	private String doRequest(String reqURL)
	{
		String result = "";

		// Records the URL before the POST split below, so the event reports the full URL with its
		// query.
		m_requestURL = reqURL;

		String strMethod = "";
		String strPostData = "";
		HttpURLConnection connection = null;

		if (m_reqMethod.equalsIgnoreCase("get"))
		{
			strMethod = "GET";
		}
		else
		{
			strMethod = "POST";
			int idx = reqURL.indexOf("?");
			if (idx > 0) {
				strPostData = reqURL.substring(idx + 1);
				reqURL = reqURL.substring(0, idx);
			}
		}

		try
		{
			URL url = new URL(reqURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(strMethod);
			connection.setDoInput(true);

			if (strMethod.equals("POST"))
			{
				// Output must be enabled before getOutputStream, or the connection refuses to send
				// a body.
				connection.setDoOutput(true);
				DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
				// writeBytes sends only the low eight bits of each char of the body.
				outputStream.writeBytes(strPostData);
				outputStream.flush();
				outputStream.close();
			}

			// getResponseCode sends the request if it has not been sent yet and waits for the
			// status line.
			m_status = connection.getResponseCode();
			Log.d(TAG, String.valueOf(m_status));

			InputStream inputStream;
			// Throws for error statuses, so those end in the catch, with the exception text as the
			// result.
			inputStream = connection.getInputStream();

			if (inputStream!= null)
			{
				InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
				BufferedReader in = new BufferedReader(reader);
				String line;

				while ( (line = in.readLine()) != null)
				{
					// readLine strips line endings and one "\n" is added after each line, so
					// "a\r\nb" comes back as "a\nb\n".
					result += line + "\n";
				}
			} else {
				result = "Error: inputStream null.";
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "httpRequest exception:" + e.getLocalizedMessage());
			e.printStackTrace();
			result = "httpRequest exception:" + e.getLocalizedMessage();
		}
		finally
		{
			if (connection != null) {
				// Runs on both success and failure, releasing the connection after the body has
				// been read or an error caught.
				connection.disconnect();
			}
		}

		return result;
	}
}
