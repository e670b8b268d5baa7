/*
 * Stand-in for the minified alert dialog of the AppCompat library that the activity was built
 * against: no served library has these names. It keeps the names the activity calls and hands
 * the dialog on to the platform's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The alert parameters: a = context, f = title, l / n = negative button text and listener. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence h;
        public View w;
        public DialogInterface.OnClickListener i;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public DialogInterface.OnCancelListener p;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The view shown as the dialog's content. */
        public a a(View view) {
            a.w = view;
            return this;
        }

        /** The positive button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.i = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.p = listener;
            return this;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.h)
                    .setView(a.w)
                    .setOnCancelListener(a.p);
            if (a.i != null) {
                builder.setPositiveButton(android.R.string.ok, a.i);
            }
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
