/*
 * Builds and shows the app's dialogs. Stock AlertDialogs cover errors, info, confirmations and
 * descriptions, and custom layouts cover error notices, chat messages, reject or cancel reasons,
 * insurance item actions, order confirmation and image preview. Each stock dialog is shown first
 * and its message view is looked up afterwards, because those views exist only once the dialog is
 * showing; the message then gets 1.5x line spacing. Each custom dialog inflates a layout into a
 * dialog with a transparent window, wires its buttons, and is shown only while the activity is not
 * finishing. Button choices reach callers as fixed strings through InstallCallback.onStatusDone,
 * so callers must match those exact strings.
 */
package com.bellator.nr3akom.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.callback.InstallCallback;

public class AppErrorsManager {


    /**
     * Takes a plain Context, so there is no finishing check. The context is wrapped in
     * CustomAppTheme so the dialog gets the app style even when the context is not a themed
     * activity. A null context shows nothing.
     */
    public static void showErrorDialog(Context c, String msg) {
        if (c != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(c, R.style.CustomAppTheme))
                    .setTitle(c.getString(R.string.error))
                    .setMessage(msg).setPositiveButton(
                            c.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();

            // findViewById returns views only after show(), which is why the dialog is built and
            // shown first.
            TextView message = alertDialog.findViewById(android.R.id.message);
            TextView header  = alertDialog.findViewById(R.id.alertTitle);
            Button button    = alertDialog.findViewById(android.R.id.button1);
            Button button2   = alertDialog.findViewById(android.R.id.button2);

            if(message != null)
                message.setLineSpacing(0,1.5f);
        }
    }

    /**
     * Shows nothing for a null or finishing activity, because adding a window to a finishing
     * activity fails. The caller's okListener runs on OK, and the dialog then closes by itself as
     * AlertDialog buttons do.
     */
    public static void showErrorDialog(Activity a, String msg, DialogInterface.OnClickListener okListener){
        if(a!=null && !a.isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(a)
                    .setTitle(R.string.error)
                    .setMessage(msg).setPositiveButton(
                            R.string.ok, okListener
                    ).show();

            TextView message = alertDialog.findViewById(android.R.id.message);
            TextView header  = alertDialog.findViewById(R.id.alertTitle);
            Button button    = alertDialog.findViewById(android.R.id.button1);
            Button button2   = alertDialog.findViewById(android.R.id.button2);
            if(message != null)
                message.setLineSpacing(0,1.5f);

        }
    }


    /**
     * A two-button confirm/cancel dialog with a caller-given title. Each listener runs and the
     * dialog then dismisses itself.
     */
    public static void showSuccessDialog(Activity a, String title, String msg,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        if (a != null && !a.isFinishing()) {
            AlertDialog ad = new AlertDialog.Builder(a).setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(a.getString(R.string.confirm), okListener)
                    .setNegativeButton(a.getString(R.string.cancel), cancelListener)
                    .show();

            TextView t = ad.findViewById(android.R.id.message);
            TextView he = ad.findViewById(R.id.alertTitle);
            Button b = ad.findViewById(android.R.id.button1);
            Button b2 = ad.findViewById(android.R.id.button2);
            if (t != null)
                t.setLineSpacing(0, 1.5f);
        }

    }

    /**
     * A single Close button, for showing longer text under a given title.
     */
    public static void showDescriptionDialog(Activity a, String title, String msg,
                                             DialogInterface.OnClickListener okListener){
        if (a != null && !a.isFinishing()) {
            AlertDialog ad = new AlertDialog.Builder(a).setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(a.getString(R.string.close), okListener)
                    .show();

            TextView t = ad.findViewById(android.R.id.message);
            TextView he = ad.findViewById(R.id.alertTitle);
            Button b = ad.findViewById(android.R.id.button1);
            Button b2 = ad.findViewById(android.R.id.button2);

            if (t != null)
                t.setLineSpacing(0, 1.5f);

        }
    }

    /**
     * An informational dialog whose title always comes from the info string, with one OK button.
     */
    public static void showSuccessDialog(Activity a, String msg,
                                         DialogInterface.OnClickListener okListener) {
        if (a != null && !a.isFinishing()) {
            AlertDialog ad = new AlertDialog.Builder(a)
                    .setTitle(a.getString(R.string.info))
                    .setMessage(msg)
                    .setPositiveButton(a.getString(R.string.ok), okListener)
                    .show();

            TextView t = ad.findViewById(android.R.id.message);
            TextView he = ad.findViewById(R.id.alertTitle);
            Button b = ad.findViewById(android.R.id.button1);
            Button b2 = ad.findViewById(android.R.id.button2);
            if (t != null)
                t.setLineSpacing(0, 1.5f);

        }
    }


    /**
     * The activity must not be null, since its inflater is used before any check, and title must
     * not be null, since isEmpty is called on it. The Close button only dismisses the dialog and
     * reports nothing back.
     */
    public static void showCustomErrorDialog(Activity a, String title, String text) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_error_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        // The transparent window background lets the inflated layout draw its own shape and
        // corners, without the default dialog frame.
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        TextView errorBody = dialogView.findViewById(R.id.text_body_error_dialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dismiss();
            }
        });

        // An empty title leaves the title text the layout already has, and the body text is always
        // replaced.
        if (!title.isEmpty())
            errorTitle.setText(title);
        errorBody.setText(text);

        if (!a.isFinishing() && a != null) {
            // If the window token is already gone, BadTokenException is swallowed and the dialog
            // is silently not shown.
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }


    /**
     * Close dismisses without any callback. The open button reports "yes" and then dismisses, so
     * the caller only ever hears about the open choice.
     */
    public static void showChatMessageDialog(Activity a, String title, String text, InstallCallback openCallback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_chat_message_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        TextView errorBody = dialogView.findViewById(R.id.text_body_error_dialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);
        Button openchat_dialog = dialogView.findViewById(R.id.openchat_dialog);

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dismiss();
            }
        });

        openchat_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open chat
                openCallback.onStatusDone("yes");
                alertDialogBuilder.dismiss();
            }
        });

        if (!title.isEmpty())
            errorTitle.setText(title);
        errorBody.setText(text);

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }

    }

    /**
     * Same as the overload above, except that actionTag picks the label for the open button.
     */
    public static void showChatMessageDialog(Activity a, String title, String text, String actionTag, InstallCallback openCallback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_chat_message_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        TextView errorBody = dialogView.findViewById(R.id.text_body_error_dialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);
        Button openchat_dialog = dialogView.findViewById(R.id.openchat_dialog);


        // TextUtils.equals also accepts null, so an actionTag of "2" labels the button Go, while
        // "1", any other value, or null labels it view.
        if (!TextUtils.equals("2",actionTag)){
            openchat_dialog.setText(a.getResources().getString(R.string.view));
        }else {
            openchat_dialog.setText(a.getResources().getString(R.string.Go));
        }

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dismiss();
            }
        });

        openchat_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open chat
                openCallback.onStatusDone("yes");
                alertDialogBuilder.dismiss();
            }
        });

        if (!title.isEmpty())
            errorTitle.setText(title);
        errorBody.setText(text);

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }

    }


    /**
     * The Close button dismisses the dialog and then reports "Close" with a capital C, unlike the
     * lowercase "close" used by showCustomErrorDialog.
     */
    public static void showCustomErrorDialogNotCancel(Activity a, String title, String text, InstallCallback callback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_error_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        TextView errorBody = dialogView.findViewById(R.id.text_body_error_dialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dismiss();
                callback.onStatusDone("Close");
            }
        });

        if (!title.isEmpty())
            errorTitle.setText(title);
        errorBody.setText(text);

        if (!a.isFinishing() && a != null) {
            try {
                // Making the dialog non-cancelable means Back and outside taps do nothing, so
                // Close is the only way out and the callback always fires when the dialog is
                // closed.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }


    /**
     * Asks for a rejection reason before the dialog will close. The dialog stays cancelable, so
     * Back or an outside tap closes it without calling back.
     */
    public static void showCustomRejectDialog(Activity a, InstallCallback callback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_reject_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        EditText ReasonRefuse_Editdialog = dialogView.findViewById(R.id.ReasonRefuse_Editdialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reason is trimmed before checking, so "   " counts as empty and "  late  "
                // is reported as "late".
                String reason = ReasonRefuse_Editdialog.getText().toString().trim();
                if (TextUtils.isEmpty(reason)) {
                    // On empty input the dialog stays open and the field shows the required-field
                    // error and takes focus, so the callback never receives an empty reason.
                    ReasonRefuse_Editdialog.setError(a.getString(R.string.required_field));
                    ReasonRefuse_Editdialog.requestFocus();
                }else {
                    alertDialogBuilder.dismiss();
                    callback.onStatusDone(reason);
                }
            }
        });

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Uses the same reject layout and the same required-reason check, with the input hint changed
     * to the cancel-order text.
     */
    public static void showCustomCancelDialog(Activity a, InstallCallback callback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_reject_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        EditText ReasonRefuse_Editdialog = dialogView.findViewById(R.id.ReasonRefuse_Editdialog);
        ReasonRefuse_Editdialog.setHint(a.getResources().getString(R.string.cancel_order_edittext_hint));
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String reason = ReasonRefuse_Editdialog.getText().toString().trim();
                if (TextUtils.isEmpty(reason)) {
                    ReasonRefuse_Editdialog.setError(a.getString(R.string.required_field));
                    ReasonRefuse_Editdialog.requestFocus();
                }else {
                    alertDialogBuilder.dismiss();
                    callback.onStatusDone(reason);
                }
            }
        });

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }


    /**
     * Like the plain showCustomErrorDialog, but Close dismisses and then reports "close" so the
     * caller can continue afterwards.
     */
    public static void showCustomErrorDialog(Activity a, String title, String text, InstallCallback callback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_error_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        TextView errorBody = dialogView.findViewById(R.id.text_body_error_dialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);

        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dismiss();
                callback.onStatusDone("close");
            }
        });

        if (!title.isEmpty())
            errorTitle.setText(title);
        errorBody.setText(text);

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Offers four actions; each one dismisses the dialog and then reports its own string: "close",
     * "delete", "website" or "contact".
     */
    public static void showInsuranceItemActionDialog(boolean viewDelete, Activity a, InstallCallback callback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_insurance_item_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);


        TextView Close = dialogView.findViewById(R.id.text_close);
        TextView Delete = dialogView.findViewById(R.id.text_delete);
        TextView Website = dialogView.findViewById(R.id.text_website);
        TextView Contact = dialogView.findViewById(R.id.text_contact);

        // When viewDelete is false the delete item is relabelled as add, but tapping it still
        // reports "delete", so the caller must tell the two cases apart by its own viewDelete
        // value.
        if (!viewDelete)
            Delete.setText(a.getResources().getString(R.string.add));

            Close.setOnClickListener(v -> {
            alertDialogBuilder.dismiss();
            callback.onStatusDone("close");
        });

        Delete.setOnClickListener(v -> {
            alertDialogBuilder.dismiss();
            callback.onStatusDone("delete");
        });

        Website.setOnClickListener(v -> {
            alertDialogBuilder.dismiss();
            callback.onStatusDone("website");
        });

        Contact.setOnClickListener(v -> {
            alertDialogBuilder.dismiss();
            callback.onStatusDone("contact");
        });

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }


    /**
     * The single button is relabelled as confirm but still dismisses and reports "close".
     */
    public static void showCustomConfrimOrderDialog(Activity a, String title, String text, InstallCallback callback) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_error_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);

        TextView errorTitle = dialogView.findViewById(R.id.text_title_error_dialog);
        TextView errorBody = dialogView.findViewById(R.id.text_body_error_dialog);
        Button Close_dialog = dialogView.findViewById(R.id.close_dialog);
        Close_dialog.setText(""+a.getResources().getString(R.string.confirm));
        Close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBuilder.dismiss();
                callback.onStatusDone("close");
            }
        });

        if (!title.isEmpty())
            errorTitle.setText(title);
            // The if covers only the line above, so the 18sp title size is applied whether or not
            // the title is empty.
            errorTitle.setTextSize(18);
        errorBody.setText(text);

        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Glide.with(a) ties the image load to the activity's lifecycle, so the load stops if the
     * activity is destroyed. The image fills the dialog, and tapping it dismisses the dialog.
     */
    public static void showImage(Activity a,String url) {
        LayoutInflater inflater = a.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_view_image_layout, null);
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(a).create();
        alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogBuilder.setView(dialogView);


        ImageView image = dialogView.findViewById(R.id.imageView);
        Glide.with(a)
                .load(url)
                .into(image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialogBuilder.dismiss();
            }
        });


        if (!a.isFinishing() && a != null) {
            try {
                alertDialogBuilder.show();
            } catch (WindowManager.BadTokenException e) {

            }
        }
    }
}
