/*
 * Login form fragment that inflates the sign-in layout, keeps its email and password fields, and
 * wires two buttons. Sign-in checks that both fields are non-empty, email first, and shows an
 * error toast tied to the first empty field. Only when both are filled does it pass the two
 * strings to GetAccessToken. The forgot-password link hands the current email text to LoginPager's
 * reset dialog.
 */
package ua.com.quasano.yoo.login.frags;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.apiTasks.GetAccessToken;
import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.utilities.MyToaster;

public class LoginFrag extends Fragment {

    /**
     * Assigned in onCreateView, and read by the click handlers and signIn, so neither may run
     * before the view exists.
     */
    private EditText email;
    private EditText pass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        email = (EditText) v.findViewById(R.id.email);
        pass = (EditText) v.findViewById(R.id.password);

        v.findViewById(R.id.signInBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        v.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever is typed, including an empty string.
                LoginPager.showResetPassDialog(getActivity(), email.getText().toString());
            }
        });
        return v;
    }

    private void signIn() {
        // Email is checked first, so with both fields empty only the email toast shows. Only
        // emptiness is tested, so whitespace passes.
        if (email.getText().toString().isEmpty()) {
            new MyToaster(getActivity(), MyToaster.ERROR, Toast.LENGTH_SHORT,
                    getString(R.string.wrong_email), 0, 0, email).showToast();
        } else if (pass.getText().toString().isEmpty()) {
            new MyToaster(getActivity(), MyToaster.ERROR, Toast.LENGTH_SHORT,
                    getString(R.string.enter_password), 0, 0, pass).showToast();
        } else {
            // Reached only when both fields are non-empty. The texts are read again at the moment
            // of the call.
            new GetAccessToken(getActivity(), LoginPager.t).execute(email.getText().toString(), pass.getText().toString());
        }
    }
}
