/*
 * Opens a detail page inside the fixed external package by sending it a router action intent that
 * carries a numeric game id. The id comes from the first argument, or a built-in default when none
 * can be read. The activity is started only after AneFunc_isGameBoxInstalled confirms that the
 * package exists. The function returns true when startActivity was reached without throwing,
 * otherwise false.
 */
package com.pritatro.ane;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

// Opens a game's detail page in the game box app
public class AneFunc_jumpYXHAppPage extends AneFuncBase implements FREFunction
{
    public AneFunc_jumpYXHAppPage() {}

    @Override
    public FREObject call(FREContext context,FREObject[] args)
    {
        // Used when no argument is passed or when getAsInt throws, since each catch only logs and
        // leaves this value.
        int gameId = 50024;
        if (args.length >= 1) {
            try {
                gameId = args[0].getAsInt();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (FRETypeMismatchException e) {
                e.printStackTrace();
            }
            catch (FREInvalidObjectException e) {
                e.printStackTrace();
            }
            catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
        }

        boolean ret = false;

        try {


            // When the package is missing, no intent is sent and ret stays false.
            if(AneFunc_isGameBoxInstalled.isGameBoxInstalled(context)) {

                // The action string and extra keys are passed through unchanged; the receiving app
                // defines their meaning.
                Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
                intent.putExtra("routerUrl", "gamedetail/activity");
                intent.putExtra("game_id", gameId);
                intent.putExtra("com.m4399.gamecenter.tab.current.item", 0);
                context.getActivity().startActivity(intent);
                ret = true;
            }

        }
        catch (Exception e) {
            // Any failure, such as startActivity finding no matching activity, is reported to
            // ActionScript as false.
            e.printStackTrace();
            ret = false;
        }




        FREObject object = null;
        try {
            object = FREObject.newObject(ret);
        }
        catch (final FREWrongThreadException e) {
            e.printStackTrace();
        }

        return object;
    }
}
