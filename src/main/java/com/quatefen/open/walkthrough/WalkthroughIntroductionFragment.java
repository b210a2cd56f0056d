/*
 * Shows the first walkthrough step, with a header logo, an introduction image and an underlined
 * terms link. The step lets the user proceed only once the terms checkbox is ticked. Tapping the
 * terms text opens the terms-of-use screen and sets a flag. That flag is saved and restored across
 * fragment recreation under the key "arg_show_terms", and onNext logs it alongside consent. The
 * step cannot be skipped, and it reports itself as not ready, not complete, not valid and empty.
 */
package com.quatefen.open.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.TermsOfUseActivity;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

/**
 * a walkthrough fragment for introduction
 */
public class WalkthroughIntroductionFragment extends BaseFragment implements View.OnClickListener
		, WalkthroughCallbacks.StepValidator, WalkthroughCallbacks.StepStateChecker, WalkthroughCallbacks.WalkthroughStepListener {
	/**
	 * Attaches an empty arguments bundle, so getArguments() returns a non-null bundle later.
	 */
	public static WalkthroughIntroductionFragment newInstance() {
		final Bundle args = new Bundle();
		final WalkthroughIntroductionFragment f = new WalkthroughIntroductionFragment();
		f.setArguments(args);
		return f;
	}

	private JCheckBox termsCheckBox;
	private JTextView termsText;
	/**
	 * True once the terms screen has been launched. It is kept across recreation and reported in
	 * the analytics event.
	 */
	private boolean termsShown = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.pasona_walkthrough_introduction, container, false);
		getArguments();

		FitImageView headerImage = (FitImageView)view.findViewById(R.id.title_image);
		headerImage.setImageResource(R.drawable.pasona_header_logo);
		if (savedInstanceState != null) {
			// Restores the flag written by onSaveInstanceState. If the key is absent, the flag
			// stays false.
			termsShown = savedInstanceState.containsKey("arg_show_terms") && savedInstanceState.getBoolean("arg_show_terms");
		}

		termsCheckBox = (JCheckBox) view.findViewById(R.id.terms);
		termsText = (JTextView) view.findViewById(R.id.terms_text);
		// Wraps the text in a span only when it is not already spannable, then underlines every
		// character from 0 to the text's length so it reads as a link.
		if(!(termsText.getText() instanceof Spannable)){
			SpannableString ss = new SpannableString(termsText.getText());
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
			termsText.setText(ss);
		}
		termsText.setOnClickListener(this);

		// load the introduction drawable through the shared image loader
		ImageLoader.getInstance().load(getActivity(), CacheStore.ImageSourceType.QUATEFEN_RES
				, new CacheStore.DrawableResource(R.drawable.walkthrough_introduction));
		FitImageView background = (FitImageView) view.findViewById(R.id.image);
		background.setImageResource(R.drawable.pasona_walkthrough_introduction);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("arg_show_terms", termsShown);
	}

	@Override
	public boolean canProceed() {
		// Proceeding depends solely on the checkbox. Before onCreateView runs, the checkbox is
		// null, so this returns false.
		return termsCheckBox != null && termsCheckBox.isChecked();
	}

	@Override
	public boolean canSkip() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void onBack() {

	}

	@Override
	public void onNext() {
		// Records consent as true plus whether the terms were opened. For example, after a tap on
		// the terms text, "show" carries the TRUE value.
		FlurryManager.getInstance().sendLogEventWithPairs("tutorial_terms"
				, new String[]{"consent", AnalyticsEnums.BooleanValue.TRUE.value()}
				, new String[]{"show", AnalyticsEnums.BooleanValue.valueOfSelf(Boolean.valueOf(termsShown)).value()});
	}

	@Override
	public void onSkip() {

	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public void onClick(View view) {
		// A null view becomes -1, which matches no view id, so nothing happens.
		int id = view==null ? -1 : view.getId();
		if(id == R.id.terms_text) {
			Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
			startActivityForResult(intent, 2);
			// The flag is set as soon as the activity is launched, whatever result it later
			// returns.
			termsShown = true;
		}
	}

	public boolean isTermsShown() {
		return termsShown;
	}
}
