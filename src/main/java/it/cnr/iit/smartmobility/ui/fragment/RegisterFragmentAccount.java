/*
 * Second page of the registration pager, collecting the email and password. checkForm validates
 * the three fields in order, reporting only the first failure through the hosting activity.
 * fillNewData then copies the email in lowercase and the Tools.md5 value of the password into the
 * new user.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.RegisterFragment;
import it.cnr.iit.smartmobility.ui.activity.RegisterSlidePagerActivity;

import java.util.regex.Pattern;

public class RegisterFragmentAccount extends RegisterFragment {

	/**
	 * Uses find, so an email address anywhere within the typed text is enough to pass.
	 */
	private static final Pattern patternEmail = Patterns.EMAIL_ADDRESS;

	private RegisterSlidePagerActivity activity;

	private EditText emailET;
	private EditText confirmPasswordET;
	private EditText passwordET;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup)inflater.inflate(
				R.layout.register_account_fragment, container, false);
		
		// The hosting activity must be a RegisterSlidePagerActivity, because checkForm reports
		// errors to it.
		activity = (RegisterSlidePagerActivity) getActivity();

		emailET = (EditText) rootView.findViewById(R.id.register_email);
		passwordET = (EditText) rootView.findViewById(R.id.register_pwd);
		confirmPasswordET = (EditText) rootView.findViewById(R.id.confirm_pwd);
			
		return rootView;
	}
	
	/**
	 * Checks the email, then a minimum password length of 8, then that the password and its
	 * confirmation match, for example "abc12345" against "abc1234". It returns true only when all
	 * three pass.
	 */
	@Override
	public boolean checkForm() {
		// data validation
		if (!patternEmail.matcher(emailET.getText().toString()).find()) {
			activity.handleError(R.string.error_enter_valid_email_address);
		} else if (passwordET.length() < 8) {
			activity.handleError(R.string.error_enter_valid_password);
		} else if (passwordET.getText().toString()
				.compareTo(confirmPasswordET.getText().toString()) != 0) {
			activity.handleError(R.string.error_password_doesnt_match);
		} else
			return true;
		return false;
	}

	@Override
	public void fillNewData(User user) {
		// Lowercased using the default locale.
		user.email = emailET.getText().toString().toLowerCase();
		// Only the value returned by Tools.md5 is kept, not the typed password.
		user.password = Tools.md5(passwordET.getText()
				.toString());
		
	}
}
