package br.com.sybefen.bizzapp.activities;

import android.os.Bundle;
import android.widget.TextView;

import br.com.sybefen.bizzapp.R;

/**
 * Opened by LoginOrSignUpActivity and MenuActivity when no network is available. It only shows
 * fixed texts taken from the string resources.
 */
public class OfflineActivity extends AbstractActivity{

    /**
     * VIEWS DA TELA
     */
    private TextView txtAtiveInternet;
    private TextView txtOffLine;
    private TextView txtOps;

    /**
     * MÉTODOS INICIAIS
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        // ATRIBUI AS VIEWS DIRETO A TELA
        txtAtiveInternet = findViewById(R.id.txtAtiveInternet);
        txtOffLine = findViewById(R.id.txtOffLine);
        txtOps = findViewById(R.id.txtOps);

        // SETA OS TEXTOS OBTIDOS POR STRINGS VIA IDIOMA
        txtAtiveInternet.setText(getString(R.string.activate_the_internet));
        txtOffLine.setText(getString(R.string.you_are_offline));
        txtOps.setText(getString(R.string.ops));
    }
}
