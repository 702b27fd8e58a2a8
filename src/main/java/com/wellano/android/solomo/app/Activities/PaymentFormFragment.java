/*
 * Shows a card entry form and turns the entered card into a Conekta token. The view's button first
 * runs validateFields, which checks the four fields in order and stops at the first empty one.
 * Only if all four are filled does it call agregarTarjeta, which shows the blocking progress
 * dialog built in onCreate, builds a Card and asks Token for a token. The dialog is dismissed in
 * each path that finishes: token received, bad reply, or card rejected when built.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import io.conekta.conektasdk.Card;
import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

import org.json.JSONObject;

public class PaymentFormFragment extends BaseFragment {

    private EditText edtNumeroTarjeta;
    private EditText edtMesTarjeta;
    private EditText edtAnyoTarjeta;
    private EditText edtCVVTarjeta;


    private ProgressDialog loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment contributes items to the app bar menu.
        setHasOptionsMenu(true);

        // The dialog can't be cancelled by a touch or by back, so it stays up until
        // agregarTarjeta's callback or catch block dismisses it.
        loading = new ProgressDialog(getActivity());
        loading.setMessage(getString(R.string.loading_tarjeta));
        loading.setCanceledOnTouchOutside(false);
        loading.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_form_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        edtNumeroTarjeta = (EditText) v.findViewById(R.id.edtNumeroTarjeta);
        edtMesTarjeta = (EditText) v.findViewById(R.id.edt_mes_tarjeta);
        edtAnyoTarjeta = (EditText) v.findViewById(R.id.edt_anyo_tarjeta);
        edtCVVTarjeta = (EditText) v.findViewById(R.id.edt_cvv_tarjeta);


        Button btnAgregarTarjeta = (Button) v.findViewById(R.id.btn_agregar_tarjeta);

        btnAgregarTarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (validateFields()) {
                    agregarTarjeta();
                }

            }
        });

        return v;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // The toolbar's up arrow closes the host activity rather than going to a parent
            // screen.
            case android.R.id.home:
                getActivity().finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when all four fields have text. For a form with number and month filled
     * but year empty, only the year message is shown and false is returned; the CVV is not
     * checked.
     */
    public boolean validateFields() {

        boolean bValidation = false;

        if (TextUtils.isEmpty(edtNumeroTarjeta.getText())) {
            showError("Falta el número de tarjeta");

        } else if (TextUtils.isEmpty(edtMesTarjeta.getText())) {
            showError("Falta el mes de expiración");

        } else if (TextUtils.isEmpty(edtAnyoTarjeta.getText())) {
            showError("Falta el año de expiración");

        } else if (TextUtils.isEmpty(edtCVVTarjeta.getText())) {
            showError("Falta el número de segurdad de la tarjeta");

        } else {
            bValidation = true;
        }

        return bValidation;
    }


    private void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }


    /**
     * The progress dialog is shown first and must be dismissed by one of the three paths below,
     * since the user can't dismiss it.
     */
    public void agregarTarjeta() {

        loading.show();

        Conekta.setPublicKey("CONEKTA_PUBLIC_KEY_PLACEHOLDER");
        Conekta.setApiVersion("1.0.0");
        Conekta.collectDevice(getActivity());

        // userName stays empty unless a stored identity exists and its chat user type is exactly
        // "User"; that name is the cardholder name on the Card.
        String userName = "";
        SolomoSessionInfo info = new SolomoSessionInfo();
        ModelChatUser mcu = info.getUserIdentity(getActivity());
        if (mcu != null) {
            if (mcu.getChatUserType().equals("User")) {
                userName = mcu.getName();
            }
        }

        Card card = null;
        try {
            // The Card arguments go in the order name, number, CVV, month, year, which differs
            // from the order of the form fields.
            card = new Card(userName, edtNumeroTarjeta.getText().toString(), edtCVVTarjeta.getText().toString(), edtMesTarjeta.getText().toString(), edtAnyoTarjeta.getText().toString());

            Token token = new Token(getActivity());

            // The listener is set before create so the reply has somewhere to go; the token id is
            // only logged, not kept or sent on.
            token.onCreateTokenListener(new Token.CreateToken() {
                @Override
                public void onCreateTokenReady(JSONObject data) {
                    try {
                        // If the reply has no "id" key, getString throws and the catch below
                        // dismisses the dialog and shows the error text.
                        Log.d("Token::::", data.getString("id"));
                        loading.dismiss();
                    } catch (Exception err) {
                        loading.dismiss();
                        Log.d("TOKEN_ERROR", "Error: " + err.toString());
                        Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            token.create(card);
        } catch (Exception e) {
            loading.dismiss();
            // Only a message of "expMonth" gets a user-facing error; any other rejection just
            // closes the dialog with no message.
            switch (e.getMessage()) {
                case "expMonth":
                    showError("El mes no es válido");
                    break;
                default:
                    break;
            }
        }
    }

}
