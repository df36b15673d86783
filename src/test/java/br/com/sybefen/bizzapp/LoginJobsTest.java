package br.com.sybefen.bizzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.activities.MenuActivity;
import br.com.sybefen.bizzapp.components.EditTextBz;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Signing in: e-mail and password, staying logged, anonymous entry, sign-up, password reset,
 * social sign-in and log-out.
 */
public class LoginJobsTest extends RobolectricBase {

    @Test
    public void logInWithEmailAndPasswordOpensTheCategoryMenu() throws Exception {
        String uid = createAccount("ana.login@exemplo.ao", "segredo1", "Ana Login");
        startApp();
        LoginActivity login = next(LoginActivity.class);
        ((EditTextBz) login.findViewById(R.id.editEmail)).setText("ana.login@exemplo.ao");
        ((EditTextBz) login.findViewById(R.id.editPassword)).setText("segredo1");
        login.findViewById(R.id.btnLogin).performClick();

        final MenuActivity menu = next(MenuActivity.class);
        assertEquals(uid, BizzappApplication.getInstance().getUsuarioLogado().getChvUsuario());
        await("the categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) menu.findViewById(R.id.listView)).getCount() == 4;
            }
        });
        assertTrue(visibleTexts(menu).contains("Beleza"));
    }
}
