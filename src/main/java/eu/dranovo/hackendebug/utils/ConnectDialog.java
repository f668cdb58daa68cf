package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;

import eu.dranovo.hackendebug.R;

/**
 * Dialog for entering the IP address of a device to connect to
 */
public class ConnectDialog extends DialogFragment {
    private static final String TAG = "ConnectDialog";

    /**
     * Keys used to store data in saved state bundle
     */
    public static final String KEY_DISMISSED = "ConfirmationDialog.key.dismissed";
    public static final String KEY_CONNECT_TO = "ConfirmationDialog.key.package";

    /**
     * Name of the shared preferences holding the last entered address
     */
    public static final String KEY_CONNECT_PREFS = "connect_prefs";

    /**
     * True while the dialog is not showing; show only proceeds when it is true and then clears it,
     * and onDismiss sets it back.
     */
    private boolean dismissed = true;
    private Button connectBut;
    private Button cancelBut;
    private ImageButton searchBut;
    private AutoCompleteTextView addressView0;
    private AutoCompleteTextView addressView1;
    private AutoCompleteTextView addressView2;
    private AutoCompleteTextView addressView3;

    /**
     * Field texts in order from first to last octet; rebuilt on save and replaced by the restored
     * array, which may be null.
     */
    private String[] connectTo = new String[4];

    /**
     * Set from the hosting context in onAttach; stays null when the context does not implement the
     * interface, and the button handlers then only log.
     */
    private ConnectDialogListener connectListener;

    public interface ConnectDialogListener {
        void onConnect(String address);
        void onScan(String address);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Prefixing with an empty string turns each Editable into a plain String snapshot for the
        // bundle.
        connectTo = new String[]{"" + addressView0.getText(), "" + addressView1.getText(),
                "" + addressView2.getText(), "" + addressView3.getText()};
        outState.putStringArray(KEY_CONNECT_TO, connectTo );
        outState.putBoolean(KEY_DISMISSED, dismissed);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment builds its dialog in onCreateDialog before onCreateView, so the four
        // fields already exist here and the restored text replaces what loadPrefs put in them.
        if(savedInstanceState != null) {
            connectTo = savedInstanceState.getStringArray(KEY_CONNECT_TO);

            if(connectTo != null) {
                addressView0.setText(connectTo[0]);
                addressView1.setText(connectTo[1]);
                addressView2.setText(connectTo[2]);
                addressView3.setText(connectTo[3]);
            }
            dismissed = savedInstanceState.getBoolean(KEY_DISMISSED);
        }

        // The dialog's content is set in onCreateDialog, so this only defers to the base
        // implementation.
        return super.onCreateView(inflater,container,savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the view is handed straight to the dialog below.
        View dialogView = inflater.inflate(R.layout.dialog_connect, null);
        init(dialogView, dialog);

        // The no-title feature must be requested before setContentView; requesting it after
        // content is added makes the window throw.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Keeps the soft keyboard hidden when the dialog first appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    /**
     * Initialize this dialog
     *
     * @param dialogView The view containing dialog layout
     * @param dialog The dialog
     */
    private void init(View dialogView, final Dialog dialog) {

        connectBut = dialogView.findViewById(R.id.but_connect);
        connectBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the fields first, so the next dialog starts from what was submitted even
                // when no listener is set.
                savePrefs();
                if(connectListener != null) {
                    // getIp joins the four fields, so 192, 168, 0 and 1 give 192.168.0.1.
                    connectListener.onConnect(getIp());
                }
                else
                {
                    Log.e(TAG,"Connect listener null");
                }

                dismiss();
            }
        });

        cancelBut = dialogView.findViewById(R.id.but_cancel);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
           }
        });

        searchBut = dialogView.findViewById(R.id.butSearch);
        searchBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePrefs();
                if (connectListener != null) {
                    // Scanning is requested with an empty string rather than the entered address;
                    // the fields are still saved above.
                    connectListener.onScan("");
                }
                else {
                    Log.e(TAG,"Connect listener null");
                }
                dismiss();
            }
        });

        addressView0 = dialogView.findViewById(R.id.tv_ip_address0);
        addressView1 = dialogView.findViewById(R.id.tv_ip_address1);
        addressView2 = dialogView.findViewById(R.id.tv_ip_address2);
        addressView3 = dialogView.findViewById(R.id.tv_ip_address3);
        // Must run after the four fields are found, since it writes into them.
        loadPrefs();
    }

    /**
     * Does nothing while dismissed is false, so repeated calls attach only one instance; dismissed
     * starts as true and is set again when the dialog is dismissed. Any fragment already under the
     * same tag is removed in the same transaction before this one is added.
     */
    public void show(FragmentManager manager)
    {
        if(!dismissed)
            return;

        dismissed = false;

        FragmentTransaction transaction = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(getClass().getName());
        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.add(this, getClass().getName());
        // commit only schedules the transaction, so the already cleared dismissed flag is what
        // blocks a second call made before it runs.
        transaction.commit();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs whether the dialog closes by a button or by being cancelled, re-enabling show for
        // this instance.
        dismissed = true;
    }

    public static ConnectDialog create() {
        return new ConnectDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A ClassCastException leaves connectListener null rather than failing the attach.
            connectListener = (ConnectDialogListener) context;

        } catch (ClassCastException e) {
            Log.e(TAG, "Activity did not implement CancelListener");
        }
    }

    /**
     * Fields are joined as typed with no checks, so an empty third field gives 192.168..1.
     */
    private String getIp() {
        return addressView0.getText()
                + "." + addressView1.getText()
                + "." + addressView2.getText()
                + "." + addressView3.getText();
    }

    private void savePrefs() {
        // MODE_PRIVATE limits the file to this app; loadPrefs reads the same file name and keys.
        SharedPreferences sharedPref = getContext().getSharedPreferences(KEY_CONNECT_PREFS, Context.MODE_PRIVATE);

        sharedPref
                .edit()
                .putString("addressView0", "" + addressView0.getText())
                .putString("addressView1","" +  addressView1.getText())
                .putString("addressView2","" +  addressView2.getText())
                .putString("addressView3","" +  addressView3.getText())
                .commit();
    }

    private void loadPrefs() {
        SharedPreferences sharedPref = getContext().getSharedPreferences(KEY_CONNECT_PREFS, Context.MODE_PRIVATE);

        // Defaults apply per key, so each missing entry falls back to its own part of 192.168.0.1.
        addressView0.setText(sharedPref.getString("addressView0","192"));
        addressView1.setText(sharedPref.getString("addressView1","168"));
        addressView2.setText(sharedPref.getString("addressView2","0"));
        addressView3.setText(sharedPref.getString("addressView3","1"));
    }


}
