/*
 * Acts as the Chrome client of one WebView: it shows full-screen custom views such as video,
 * answers JavaScript alerts and geolocation prompts with dialogs on the LoaderAPI activity, and
 * raises Web SQL database quotas to a configured size. A custom view goes into the container given
 * through setContainer, with the WebView hidden meanwhile. With no container, the view and this
 * client are handed to s3eWebViewActivity through static setters and that activity is started.
 * m_CustomView records whether a custom view is showing, and m_Callback keeps the callback that
 * onHideCustomView must answer.
 */
package com.cytelor.marmalade.s3eWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cytelor.marmalade.LoaderAPI;

    class s3eWebViewClient extends WebChromeClient
            {
                /**
                 * The WebView given here is the one hidden while a custom view fills the
                 * container.
                 */
                public s3eWebViewClient(WebView webView) {
                    this.m_WebView = webView;
                }

                @Override
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    // The requested orientation is ignored, so this request is handled exactly
                    // like the two-argument form.
                    onShowCustomView(view, callback);
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Only one custom view is shown at a time. A second request is refused by
                    // telling its callback at once that its view is hidden, and the first view
                    // stays in place.
                    if(this.m_CustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }

                    // Set before either branch, so isInCustomView reports true even while the
                    // activity is still starting.
                    this.m_CustomView = view;

                    if(m_Container != null) {
                        m_WebView.setVisibility(View.GONE);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                        m_Container.setVisibility(View.VISIBLE);
                        m_Container.addView(view, params);
                    }
                    else {
                        // The activity is created later by the system and receives only the
                        // Intent, so the view and this client are passed through static setters
                        // before it starts.
                        s3eWebViewActivity.setWebViewClient(this);
                        s3eWebViewActivity.setMainView(view);
                        Intent video = new Intent(LoaderAPI.getActivity(), s3eWebViewActivity.class);
                        LoaderAPI.getActivity().startActivity(video);
                    }

                    // Kept so that onHideCustomView can tell the WebView that the custom view has
                    // gone.
                    this.m_Callback = callback;
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                    // Does nothing if no custom view is showing, so repeated hide calls are
                    // harmless.
                    if(m_CustomView != null) {
                        // In the activity path the activity shows only this view, so it is
                        // closed and the static hand-over is cleared.
                        if(m_Container != null) {
                            // Reverses the container steps of onShowCustomView: the WebView is
                            // shown again and the custom view is detached.
                            m_WebView.setVisibility(View.VISIBLE);
                            m_Container.setVisibility(View.GONE);
                            m_CustomView.setVisibility(View.GONE);
                            m_Container.removeView(m_CustomView);
                        }
                        else if(m_Activity != null) {
                            s3eWebViewActivity.setMainView(null);
                            s3eWebViewActivity.setWebViewClient(null);
                            m_Activity.finish();
                            m_Activity = null;
                        }

                        // Runs whichever path was taken. Clearing m_CustomView afterwards allows a
                        // new custom view to be shown.
                        m_Callback.onCustomViewHidden();
                        m_CustomView = null;
                    }
                }

                /**
                 * Must be set before onShowCustomView to choose the container path; with null, the
                 * activity path is used.
                 */
                public void setContainer(RelativeLayout container) {
                    this.m_Container = container;
                }

                /**
                 * onHideCustomView finishes this activity and then forgets it.
                 */
                public void setActivity(Activity activity) {
                    this.m_Activity = activity;
                }

                /**
                 * Read by s3eWebViewContainer to skip pause and resume while a custom view is
                 * showing.
                 */
                public boolean isInCustomView() {
                    return m_CustomView != null;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // The dialog cannot be cancelled, so its only button, which confirms the
                    // JsResult, is the only way to close it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoaderAPI.getActivity()).setTitle("Alert").setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            result.confirm();
                                        }
                                    });

                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Returning true tells the WebView that the alert was handled here, so it
                    // shows no dialog of its own.
                    return true;
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                    // The two buttons grant or deny access to this origin; passing false as the
                    // last argument means the choice is not retained.
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoaderAPI.getActivity()).setTitle("Location")
                            .setMessage(origin + " would like to use your current location.")
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            callback.invoke(origin, true, false);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            callback.invoke(origin, false, false);
                                        }
                                    });

                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                    long estimatedDatabaseSize,
                                                    long totalQuota,
                                                    WebStorage.QuotaUpdater quotaUpdater) {
                    // Change database quota to the value we got from s3eConfig (2 MB by default).
                    long quotaUpdateSize = LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota", 2097152); // in bytes
                    // The configured value is passed whatever quota or estimated size the page
                    // asked for.
                    quotaUpdater.updateQuota(quotaUpdateSize);
                }

                /**
                 * Only drops references; it neither removes a shown view nor finishes the
                 * activity.
                 */
                public void clean() {
                    m_CustomView = null;
                    m_WebView = null;
                    m_Callback = null;
                    m_Container = null;
                    m_Activity = null;
                }

                /**
                 * Non-null exactly while a custom view is showing.
                 */
                private View m_CustomView = null;
                private WebView m_WebView;
                private CustomViewCallback m_Callback = null;
                private RelativeLayout m_Container = null;
                private Activity m_Activity = null;
            }
