/*
 * Static helpers that build and show AppCompat alert dialogs, each wrapping the caller's context
 * in R.style.AppTheme. The variants differ in which buttons they add and whether Runnable
 * callbacks run on click. Listeners are set on the builder before show() or create(), so nothing
 * can be attached after the dialog appears. Only showOKDialog, showConnectionLostDialog and
 * showOKCancelDialogWithAction return the shown AlertDialog, which lets callers dismiss it later.
 */
package pritenia.zoleo.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import pritenia.core.L;
import pritenia.zoleo.R;

public class AlertUtils {

    private static final String TAG = AlertUtils.class.getSimpleName();

    /**
     * Both buttons have null listeners, so either one only dismisses the dialog. Nothing is
     * returned, so the caller cannot dismiss it from code.
     */
    public static void showOKCancelDialog(final Context context, String title, String message) {
        L.v(TAG, "Showing alert okcancel: "+title+" - "+message);

        // The wrapper lays R.style.AppTheme over whatever theme the passed context carries, so
        // every dialog here gets the same look whichever Activity or Service calls it.
        ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AppTheme);

        AlertDialog.Builder builder=new AlertDialog.Builder(cw);
        builder.setTitle(title);
        builder.setMessage(message);
        // Button labels come from string resources and are upper-cased with the device default
        // locale.
        builder.setPositiveButton(context.getString(R.string.general_text_ok).toUpperCase(Locale.getDefault()), null);
        builder.setNegativeButton(context.getString(R.string.general_text_cancel).toUpperCase(Locale.getDefault()), null);
        builder.show();
    }

    public static AlertDialog showOKDialog(final Context context, String title, String message) {

        // BadTokenException is thrown when the window token behind the context is no longer valid,
        // for example an Activity that is finishing. It is logged and turned into a null return
        // instead of a crash.
        try{
            if(context != null) {
                L.v(TAG, "Showing alert: "+title+" - "+message);

                ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AppTheme);
                AlertDialog.Builder builder=new AlertDialog.Builder(cw);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.general_text_ok).toUpperCase(Locale.getDefault()), null);

                return builder.show();
            }

            // A null context shows nothing and returns null, so callers must check the result
            // before using it.
            return null;
        }
        catch(WindowManager.BadTokenException badToken){
            L.s(TAG, "Failed to show alert: "+message, badToken);
            return null;
        }
    }

    /**
     * Shows the same single-OK dialog as showOKDialog, with the same null return for a null
     * context or a bad window token.
     */
    public static AlertDialog showConnectionLostDialog(final Context context, String title, String message) {

        try{
            if(context != null) {
                L.v(TAG, "Showing alert: "+title+" - "+message);

                ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AppTheme);
                AlertDialog.Builder builder=new AlertDialog.Builder(cw);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.general_text_ok).toUpperCase(Locale.getDefault()), null);

                return builder.show();
            }

            return null;
        }
        catch(WindowManager.BadTokenException badToken){
            L.s(TAG, "Failed to show alert: "+message, badToken);
            return null;
        }
    }

    public static void showOKDialogWithAction(final Context context, String title, String message, String positiveButton, final Runnable positiveAction) {
        ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AppTheme);

        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        // The title is optional here. A null title leaves the dialog without a title bar text,
        // while the other helpers always set one.
        if(title != null)
            builder.setTitle(title);

        builder.setMessage(message);
        // A null positiveAction makes the button only dismiss the dialog.
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
          if (positiveAction != null)
            positiveAction.run();
        });


        L.v(TAG, "Showing alert with action: "+title+" - "+message);
        AlertDialog alert = builder.create();

        // Outside taps no longer dismiss the dialog. The button or a back press still can, and a
        // back press runs no action because there is no cancel listener.
        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }



    /**
     * Returns the shown dialog. negativeAction runs both from the negative button and from a
     * cancel such as a back press, so callers see one cleanup path for every way of declining.
     */
    public static AlertDialog showOKCancelDialogWithAction(final Context context, String title, String message, String positiveButton, String negativeButton, final Runnable positiveAction, final Runnable negativeAction) {

        L.v(TAG, "Showing alert okcancel with action: "+title+" - "+message);

        ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AppTheme);

        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, (dialog, which) -> {
            if (positiveAction != null)
                positiveAction.run();
        });
        builder.setNegativeButton(negativeButton, (dialog, which) -> {
            if (negativeAction != null)
                negativeAction.run();
        });
        // Without this listener, dismissing by back press or outside touch would run neither
        // callback.
        builder.setOnCancelListener(dialog -> {
            if (negativeAction != null)
                negativeAction.run();
        });

        return builder.show();
    }

    /**
     * Each of the three buttons runs its own Runnable when it is not null. No cancel listener is
     * set, so cancelling runs none of them, and no dialog is returned.
     */
    public static void showThreeButtonDialogWithAction(final Context context, String title, String message, String positiveText, String neutralText, String negativeText, final Runnable positiveAction, final Runnable neutralAction, final Runnable negativeAction) {
        ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AppTheme);

        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, (dialog, which) -> {
            if (positiveAction != null)
                positiveAction.run();
        });
        builder.setNeutralButton(neutralText, (dialog, which) -> {
            if (neutralAction != null)
                neutralAction.run();
        });
        builder.setNegativeButton(negativeText, (dialog, which) -> {
            if (negativeAction != null)
                negativeAction.run();
        });

        builder.show();
    }

}
