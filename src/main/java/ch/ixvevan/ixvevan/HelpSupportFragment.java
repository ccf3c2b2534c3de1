/*
 * Builds a fixed help and support menu of section headers and tappable rows, then maps each tap to
 * an action by its raw list position. Positions 1–4 open a mail chooser with a preset recipient
 * and subject, and 6 shares a store link to the app as plain text. Positions 8–10 open the website
 * and two social profiles. Each action is also logged as an analytics event through Flurry.
 * Because onListItemClick switches on positions, the row order in onCreateView and the case
 * numbers must change together.
 */
package ch.ixvevan.ixvevan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import ch.ixvevan.global.FlurryLoggerHelper;
import ch.ixvevan.listview.HelpItem;
import ch.ixvevan.listview.HelpItemAdapter;
import ch.ixvevan.listview.ILItem;
import ch.ixvevan.listview.SectionItem;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpSupportFragment extends ListFragment{
	
	/**
	 * Filled by onCreateView and read by onListItemClick to skip header rows.
	 */
	ArrayList<ILItem> items = new ArrayList<ILItem>();

	public HelpSupportFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_support_help, container, false);

		// The view is built again on the same fragment when it returns, e.g. from the back stack.
		items.clear();
		//First section help us
		items.add(new SectionItem(getString(R.string.help)));
		// Positions run: 0 header, 1–4 mail rows, 5 header, 6 share, 7 header, 8–10 follow rows.
		// The case numbers in onListItemClick depend on this exact order.
		items.add(new HelpItem(getString(R.string.general_feedback)));
		items.add(new HelpItem(getString(R.string.report_a_bug)));
		items.add(new HelpItem(getString(R.string.request_a_feature)));
		items.add(new HelpItem(getString(R.string.become_a_partner)));

		//Second section help us
		items.add(new SectionItem(getString(R.string.help_us_grow)));
		items.add(new HelpItem(getString(R.string.tell_your_friends)));

		//Section follow us
		items.add(new SectionItem(getString(R.string.follow_ixvevan)));
		items.add(new HelpItem(getString(R.string.web)));
		items.add(new HelpItem(getString(R.string.twitter_ixvevan)));
		items.add(new HelpItem(getString(R.string.facebook)));

		// The adapter receives the same list object that the click handler indexes into.
		HelpItemAdapter adapter = new HelpItemAdapter(getActivity(), items);
		setListAdapter(adapter);

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
	// Header rows at positions 0, 5 and 7 are skipped, and a position without a case falls to the
	// empty default.
	if(!items.get(position).isSection()){
		// A fresh map for each tap, so keys from an earlier event never carry into the next one.
		Map<String, String> articleParams = new HashMap<String, String>();
		switch(position){
			case 1:
				Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
				feedbackIntent.setType("message/rfc822");
				feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "info@mail.example" });
				feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
				// If no app can send mail, starting the chooser throws ActivityNotFoundException
				// and a short toast is shown instead. The event below is logged either way.
				try {
				    startActivity(Intent.createChooser(feedbackIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
				}
				articleParams.put("to", "info@mail.example");
				articleParams.put("subject", "Feedback");
				FlurryAgent.logEvent("Feedback_E-Mail", articleParams, true);
				break;
			case 2:
				Intent bugIntent = new Intent(Intent.ACTION_SEND);
				bugIntent.setType("message/rfc822");
				bugIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "info@mail.example" });
				bugIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug Android");
				try {
				    startActivity(Intent.createChooser(bugIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
				}
				articleParams.put("to", "info@mail.example");
				articleParams.put("subject", "Bug Android");
				FlurryAgent.logEvent("Feedback_E-Mail", articleParams, true);
				break;
			case 3:
				Intent featureIntent = new Intent(Intent.ACTION_SEND);
				featureIntent.setType("message/rfc822");
				featureIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "info@mail.example" });
				featureIntent.putExtra(Intent.EXTRA_SUBJECT, "Feature Android");
				try {
				    startActivity(Intent.createChooser(featureIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
				}
				articleParams.put("to", "info@mail.example");
				articleParams.put("subject", "Feature Android");
				FlurryAgent.logEvent("Feedback_E-Mail", articleParams, true);
				break;
			case 4:
				Intent partnerIntent = new Intent(Intent.ACTION_SEND);
				partnerIntent.setType("message/rfc822");
				partnerIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "commercial@mail.example" });
				partnerIntent.putExtra(Intent.EXTRA_SUBJECT, "Become a partner request");
				try {
				    startActivity(Intent.createChooser(partnerIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
				}
				articleParams.put("to", "commercial@mail.example");
				articleParams.put("subject", "Become a partner request");
				FlurryAgent.logEvent("Feedback_E-Mail", articleParams, true);
				break;
			case 6: //Share app
				// The package name completes the store listing link that is appended to the
				// localized share text.
				String appPackageName = getActivity().getPackageName();
				Intent webIntent = new Intent();
				webIntent.setAction(Intent.ACTION_SEND);
				webIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_description) + " http://play.google.com/store/apps/details?id=" + appPackageName);
				webIntent.setType("text/plain");
				startActivity(webIntent);
				// The chosen share target is not reported back, so the logged network is always
				// "unknown".
				articleParams.put("network", "unknown");
				FlurryAgent.logEvent("App_Shared", articleParams, true);
				break;
			case 8:
				//Openwebpage
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,   Uri.parse("http://www.app.example"));
				startActivity(browserIntent);
				articleParams.put("website", "www.app.example");
				FlurryAgent.logEvent("Open_Website", articleParams, true);
				break;
			case 9:
				//Twitter
				try{
					// Tries the installed app's URI scheme first. If no activity handles it,
					// startActivity throws and the catch opens the web profile in a browser
					// instead.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("twitter://user?id=1000000000"));
					startActivity(intent);
				}catch(Exception e){
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/example_account")));
				}
				// Logged whether the app or the web fallback opened.
				FlurryLoggerHelper.logFollowTwitterApp("https://twitter.com/example_account");
				break;
			case 10:
				//Facebook
				try{
					// Same fallback as the row above: app scheme first, web page if that start
					// fails.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("fb://profile/100000000000000"));
					startActivity(intent);
				}catch(Exception e){
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/example_page/100000000000000")));
				}
				FlurryLoggerHelper.logLikeFacebookApp("https://www.facebook.com/example_page/100000000000000");
				break;
			default:
				
		}
		
	}
	// Runs for header rows too, after any action above has been started.
	super.onListItemClick(l, v, position, id);
	}
}
