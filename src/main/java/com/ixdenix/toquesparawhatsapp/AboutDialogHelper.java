package com.ixdenix.toquesparawhatsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {

	static AlertDialog createAboutDialog(Context context) {
		String title = context.getString(R.string.about_dialog_title,
				context.getString(R.string.app_name));

		// The theme wrapper is used both to inflate the content and to build the dialog, so both
		// take the AboutDialog style.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context,
				R.style.AboutDialog);
		View content = View.inflate(themedContext, R.layout.about_dialog, null);

		TextView view = (TextView) content.findViewById(R.id.app_version);

		if (view != null) {
			String version =
				context.getString(R.string.about_dialog_app_version,
				getAppVersionName(context));
			// The version format string goes through Html.fromHtml, so markup in the resource is
			// rendered rather than shown as text.
			view.setText(Html.fromHtml(version));
		}

		view = (TextView) content.findViewById(R.id.app_developer);

		if (view != null) {
			String text = context.getString(
				R.string.about_dialog_developed_by,
				"<b>Example Studio</b>");
			view.setText(Html.fromHtml(text));
			view.setVisibility(View.VISIBLE);
		}

		view = (TextView) content.findViewById(R.id.build_version);

		if (view != null) {
			String version =
				context.getString(R.string.about_dialog_build_version,
				"4.5.1/329");
			view.setText(version);
		}

		view = (TextView) content.findViewById(R.id.copyright);

		if (view != null) {
			String copyright =
				context.getString(R.string.about_dialog_copyright,
				"2015");
			view.setText(copyright);
		}

		View line = content.findViewById(R.id.about_separator);

		if (line != null) {
			line.setVisibility(View.VISIBLE);
		}

		View details = content.findViewById(R.id.about_andromo);

		if (details != null) {
			details.setVisibility(View.GONE);
		}

		details = content.findViewById(R.id.andromo_logo);

		if (details != null) {
			details.setVisibility(View.GONE);
		}

		details = content.findViewById(R.id.andromo_banner);

		if (details != null) {
			details.setVisibility(View.GONE);
		}

		view = (TextView) content.findViewById(R.id.custom_text);

		if (view != null) {
			view.setVisibility(View.GONE);
		}

		AnalyticsHelper.isEnabled();

		details = content.findViewById(R.id.analytics_notice);

		if (details != null) {
			details.setVisibility(View.GONE);
		}

		// The OK button has a null listener, so pressing it only closes the dialog.
		return new AlertDialog.Builder(themedContext).setTitle(title)
			.setView(content).setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.ic_launcher_icon).create();
	}

	/**
	 * Returns the installed package's versionName, or an empty string when the package manager
	 * cannot find this package.
	 */
	private static String getAppVersionName(Context context) {
		String versionName = "";

		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(packageName,
				PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
		}

		return versionName;
	}

}
