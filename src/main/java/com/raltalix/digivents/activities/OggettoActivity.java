/*
 * Shows the detail page for one object, identified by the IdOggetto extra. onCreate turns the
 * object's attribute map into an Oggetto. Each onStart then clears the llOggetti container and
 * runs build on a worker thread behind a progress dialog. build turns each visible attribute into
 * a view chosen by its type, such as related objects, images, a map, HTML in a WebView, video,
 * booking sessions or labelled text, and posts each view to the UI thread. It then appends booking
 * cards, appointment cards and, for rating types, a RatingView. The map fragment, the list of
 * WebViews and the last build thread are shared with the lifecycle methods: onPause, onResume and
 * onDestroy drive the WebViews, and setUpMapIfNeeded places the marker once the GoogleMap is
 * ready.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.widget.Space;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltalix.digivents.DigiventsDateUtils;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.collections.GroupedCollection;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Oggetto;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.components.RatingView;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OggettoActivity extends DeaActivity {
	/**
	 * Tag under which the map fragment is added, so a later build or setUpMapIfNeeded finds the
	 * same fragment instead of adding a second one.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	/**
	 * Comma-separated "lat,lon" or "lat,lon,zoom" text taken from the last MAPPA attribute seen by
	 * build; setUpMap parses it when the map is ready.
	 */
	private String latLonZoom;

	/**
	 * Booking groups keyed by a formatted start date; set to null at the start of every build and
	 * created only when a BOOKING attribute appears.
	 */
	private GroupedCollection bookingList;
	private WebView wvWeb;
	/**
	 * Every WebView the page has made, paused, resumed and destroyed with the activity.
	 */
	private final List<WebView> webViews = new ArrayList<WebView>();
	/**
	 * Stays null when findOggetto has no entry for the id, and then onStart builds nothing.
	 */
	Oggetto oggetto;
	EvtUser evtUser;
	ViewGroup customFields;
	/**
	 * View made for the attribute being processed; reset on each iteration, and a null value at
	 * the end of the iteration means nothing is added for that attribute.
	 */
	private View currentView = null;
	PopupMenu popupMenu;
	/**
	 * The last build thread; a new build waits for it to end.
	 */
	private Thread buildThread;

	/**
	 * Runs on the worker thread started by onStart. Views are created here but are attached to the
	 * container only through posted runnables, so their on-screen order follows the order of the
	 * posts. Title attributes all go into the single horizontal llTitle row, which is added once,
	 * at the position of the first title. Booking cards, appointments and the rating view are
	 * appended after all the attribute views.
	 */
	private void build(final LinearLayout container) {
		// Several title attributes set currentView to the same llTitle; this flag ensures that row
		// is added to the container only the first time.
		boolean wasTitleAdded = false;
		bookingList = null;
		//Foto
		if (3282L == Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
			final ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			final String attrValue = oggetto.attrValueByName("Foto").toString();
			final double imageSize = Utility.getDisplaySize(this).x;
			try {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				iv.setLayoutParams(lp);
				final Drawable drawable = Utility.createDrawable(getDigiventsContext(), attrValue, 2);
				iv.getLayoutParams().width = (int) (imageSize / 3);
				iv.getLayoutParams().height = (int) (imageSize / 3 * drawable.getMinimumHeight() / drawable.getMinimumWidth());
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setImageDrawable(drawable);
			} catch (Throwable e) {
				e.printStackTrace();
				System.gc();
			}
			runOnUiThread(new Runnable() {
				public void run() { // start actions in UI thread
					container.addView(iv);
				}
			});
		}

		//Titolo
		final LinearLayout llTitle = new LinearLayout(this);
		// Five density-independent pixels converted to pixels and reused as the standard margin,
		// e.g. a density of 3 gives 15 px.
		int pixels = Math.round(5 * Utility.getDensity(this));
			//layment params per titolo
			LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mlp.setMargins(pixels, 0, pixels, 0);//al posto dei margini si può usare altro --> stack view
			llTitle.setLayoutParams(mlp);
			llTitle.setOrientation(LinearLayout.HORIZONTAL);
			llTitle.setGravity(Gravity.LEFT);

		// An attribute is skipped when it is invisible, or when its name contains "@@" or "Id" and
		// is not IdOggettoRelazionato (case-insensitive). contains is case-sensitive, so
		// "IdTipoOggetto" and any name with "Id" inside are dropped, while a name such as "ID" is
		// kept.
		for (Oggetto.Attributo attributo : oggetto.attributi()) {
			//se è una colonna che contiene @@ oppure Id salta --> non le visualizza
			if (!attributo.name.equalsIgnoreCase("IdOggettoRelazionato") && (attributo.name.contains("@@") || attributo.name.contains("Id") || attributo.name.contains("IdTipoOggetto")) || attributo.invisible)
				continue;
			// The name is matched as a lowercase substring, so for these objects any attribute
			// whose name contains "foto" is dropped, because the photo was already placed at the
			// top.
			if (3282L == Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString()) && attributo.name.toLowerCase().contains("foto"))//se è l'oggetto foto non aggiunge l'attributo foto
				continue;
			currentView = null;//se è rimasta valorizzata dal ciclo prima la resetta

			// The value must be a List<Long> of related object ids. Ids that findOggetto does not
			// know are left out without notice. Each remaining object becomes a row from
			// getViewOggetto inside one vertical layout.
			if (attributo.name.equalsIgnoreCase("IdOggettoRelazionato")) {
				//IdOggetti relazionati --> lista di IdOggetti
				@SuppressWarnings("unchecked")
				List<Long> ids = (List<Long>) attributo.value;
				List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
				for (long id : ids) {
					Map<String, Object> oggetto = getApplicationData().findOggetto(id);
					if (oggetto != null)
						oggetti.add(oggetto);
				}
				final LinearLayout layout = new LinearLayout(this);
				LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llLayoutParams.setMargins(pixels, 0, pixels, 0);//al posto dei margini si può usare altro --> stack view
				layout.setLayoutParams(llLayoutParams);
				layout.setOrientation(LinearLayout.VERTICAL);
				// The local oggetto inside the loop above is a map, but this line reads the
				// displayed object's field. It stays 0 when that value is not a Long, because the
				// failed cast is ignored.
				Long idTipoOggetto = 0l;
				try {
					idTipoOggetto = (Long) oggetto.attrValueByName("IdTipoOggetto");
				} catch (Exception ignored) {
				}
				for (Map<String, Object> obj : oggetti) {
					final View v = getViewOggetto(obj);
					// The row is tagged with the value of the first key equal to "ID" in any case;
					// the click casts the tag back to Long and passes the displayed object's type
					// id, not the related one's, to listViewOggettiItemClick.
					for (String key : obj.keySet()) {
						if (key.equalsIgnoreCase("ID")) {
							final long idTipoOggettoS = idTipoOggetto;
							v.setTag(obj.get(key));
							v.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									long idOggetto = (Long) view.getTag();
									Utility.listViewOggettiItemClick(OggettoActivity.this, idOggetto, idTipoOggettoS);
								}
							});
							break;
						}
					}
					layout.addView(v);
				}
				currentView = layout;
			} else
				//Immagine
				if (attributo.type.equals("IMMAGINE")) {
					final ImageView iv = new ImageView(this);

					iv.setAdjustViewBounds(true);
					final String attrValue = attributo.value.toString();
					final double screenWidth = Utility.getDisplaySize(this).x;
					Drawable drawable = null;
					try {
						//full width image if fullWidth = true
						if (attributo.fullWidth)
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT);

							lp.setMargins(0, pixels, 0, pixels);
							iv.setLayoutParams(lp);
							//Ottengo l'immagine
							drawable = Utility.createDrawable(getDigiventsContext(), attrValue);
							iv.getLayoutParams().width = (int) screenWidth;
							iv.getLayoutParams().height = (int) (screenWidth * drawable.getMinimumHeight() / drawable.getMinimumWidth());
							iv.setScaleType(ScaleType.FIT_XY);
						}
						else
						{
							//reduce the image size = screen width / 3
							if (attributo.allineamento.isEmpty()) {
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(pixels, pixels, pixels, pixels);
								iv.setLayoutParams(lp);
								//Ottengo l'immagine
								drawable = Utility.createDrawable(getDigiventsContext(), attrValue, 2);
								iv.getLayoutParams().width = (int) (screenWidth / 3);
								iv.getLayoutParams().height = (int) (screenWidth / 3 * drawable.getMinimumHeight() / drawable.getMinimumWidth());
								iv.setScaleType(ScaleType.FIT_XY);
							} else {
								// Any alignment other than C, L or R keeps the default scale type
								// and adds no side margin; the 120 dp cap limits the height while
								// the width stays MATCH_PARENT.
								LinearLayout.LayoutParams lp;
								lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.bottomMargin = pixels;
								//Ottengo l'allineamento immagine
								if ("C".equalsIgnoreCase(attributo.allineamento)) {
									iv.setScaleType(ScaleType.FIT_CENTER);
								} else if ("L".equalsIgnoreCase(attributo.allineamento)) {
									iv.setScaleType(ScaleType.FIT_START);
									lp.leftMargin = pixels;
								} else if ("R".equalsIgnoreCase(attributo.allineamento)) {
									iv.setScaleType(ScaleType.FIT_END);
									lp.rightMargin = pixels;
								}
								iv.setLayoutParams(lp);
								iv.setMaxHeight(Math.round(120 * Utility.getDensity(this)));
								//Ottengo l'immagine
								drawable = Utility.createDrawable(getDigiventsContext(), attrValue, 2);
							}
						}
						iv.setImageDrawable(drawable);
					} catch (Throwable e) {
						e.printStackTrace();
						System.gc();
					}
					// A zoomable image sits in a FrameLayout with a zoom icon over its top-left
					// corner; a tap opens ImageViewActivity with the raw attribute value. Both
					// children are added on the UI thread through posts queued before the post
					// that adds llZoom to the container.
					if (attributo.zoom) {
						final FrameLayout llZoom = new FrameLayout(this);
						LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lParams.gravity = Gravity.CENTER;
						llZoom.setLayoutParams(lParams);
						getHandler().post(new Runnable() {
							public void run() {
								llZoom.addView(iv);
							}
						});
						//margini in base a fullWidth
						if (attributo.fullWidth){
							FrameLayout.LayoutParams flfp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							flfp.setMargins(pixels, pixels, pixels, pixels);//al posto dei margini si può usare altro --> stack view
							iv.setLayoutParams(flfp);
						}
						else {
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							lp.leftMargin = (int) (40 * Utility.getDensity(this));
							lp.rightMargin = (int) (40 * Utility.getDensity(this));
							lp.bottomMargin = pixels;
							lp.topMargin = pixels;
							iv.setLayoutParams(lp);
							if (iv.getScaleType() != ScaleType.FIT_XY) {
								iv.setScaleType(ScaleType.FIT_CENTER);
							}
						}
						// Applies only when the drawable decoded. It overrides the width set above
						// with the screen width minus 10 px and recomputes the height from the
						// aspect ratio, e.g. 1070 px wide for an 800x600 drawable gives 802 px
						// high.
						if (attributo.fullWidth == true && drawable != null) {
							final double imageWidth = (Utility.getDisplaySize(this).x - 10);
							iv.getLayoutParams().width = (int) (imageWidth);
							iv.getLayoutParams().height = (int) (imageWidth * drawable.getMinimumHeight() / drawable.getMinimumWidth());
							iv.setScaleType(ScaleType.FIT_XY);
						}
						iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent myIntent = new Intent(OggettoActivity.this, ImageViewActivity.class);
								myIntent.putExtra("image", attrValue);
								myIntent.putExtra("SHOW_BACKGROUND_APP", true);
								OggettoActivity.this.startActivity(myIntent);
							}
						});
						ImageView ivzoom = new ImageView(this);
						ivzoom.setImageResource(R.drawable.zoom);
						// The int alpha runs from 0 to 255, so 178 draws the icon at about 70 %
						// opacity.
						ivzoom.setAlpha(178);
						FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						lp2.gravity = Gravity.TOP | Gravity.LEFT;
						ivzoom.setLayoutParams(lp2);
						getHandler().post(new Runnable() {
							public void run() {
								llZoom.addView(ivzoom);
							}
						});
						currentView = llZoom;
					} else {
						currentView = iv;
					}
				} else
					//Mappa
					if (attributo.type.equals("MAPPA")) {
						// This continue, like the later ones, also skips the 100 ms pause and the
						// add step at the end of the loop.
						if (attributo.value == null)
							continue;
						latLonZoom = attributo.value.toString();
						// currentView stays null on the first build: the new lite-mode fragment is
						// committed into llOggetti itself, so its view enters the container
						// through the fragment manager and not through the add step below.
						mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
						if (mMapFragment == null) {
							GoogleMapOptions mapOptions = new GoogleMapOptions()
									.liteMode(true)
									.mapToolbarEnabled(false)
									.zoomGesturesEnabled(true)
									.zoomControlsEnabled(true)
									.maxZoomPreference(100);
							mMapFragment = SupportMapFragment.newInstance(mapOptions);
							FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							fragmentTransaction.add(R.id.llOggetti, mMapFragment, MAP_FRAGMENT_TAG);
							fragmentTransaction.commit();
						} else {
							// onStart emptied the container, so the fragment's view is added again.
							currentView = mMapFragment.getView();
						}
					} else
						//Multiline
						if (attributo.type.equals("MULTILINE") || attributo.type.equals("TEMPLATE")) {
							final LinearLayout llwv = new LinearLayout(this);
							if (3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
								llwv.setBackground(ThemeSettings.getTextBackgroundDrawable(getDigiventsContext()));
							}

							getHandler().post(new Runnable() {
								public void run() {//inizio web view
									wvWeb = new WebView(OggettoActivity.this);
									webViews.add(wvWeb);
									wvWeb.resumeTimers();
									wvWeb.onResume();
									wvWeb.clearCache(true);
									wvWeb.setWebViewClient(
											new WebViewClient() {
												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url) {
													try {
														url = URLDecoder.decode(url, "UTF-8");
														url = url.replace("file:///android_asset/", "");
														url = url.trim();
														url = url.replace("\u200b", "");//rimuove gli zero-width space
													} catch (UnsupportedEncodingException ignored) {
													}
													if (url.toLowerCase().startsWith("skype:")) {
														try{
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setData(android.net.Uri.parse(url));
															startActivity(intent);
														}
														catch (Throwable t){
														}
														return true;
													} else if (url.toLowerCase().startsWith("sms:")) {
														// replace removes every "sms:" in the text, and
														// whatever remains is passed as the number to
														// composeMessage with an empty body.
														String phoneNumber = url.replace("sms:", "");
														Utility.composeMessage(OggettoActivity.this, "", phoneNumber);
														return true;
													} else if (url.toLowerCase().startsWith("tel:")) {
														Intent intent = new Intent(Intent.ACTION_DIAL);
														intent.setData(Uri.parse(url));
														startActivity(intent);
														return true;
													} else if (url.toLowerCase().startsWith("mailto:")) {
														try {
															Intent intent = new Intent(Intent.ACTION_SEND);
															intent.setType("*/*");
															intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
															if (intent.resolveActivity(getPackageManager()) != null) {
																startActivity(intent);
															}
														} catch (Throwable ignored) {
														}
														return true;
													}
													else if (url.toLowerCase().contains(".pdf")) {
														final TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
														Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
														intent.putExtra("pdf", url);
														if (tipoOggetto != null){
															intent.putExtra("titolo", tipoOggetto.getLabelTipoOggetto());
														}
														else{
															intent.putExtra("titolo", "");
														}
														intent.putExtra("id", (Long) oggetto.attrValueByName("Id"));
														startActivity(intent);
														return true;
													}
													else{
														// URLs on the app's own domain get extra query
														// parameters from buildQueryString and open in
														// HtmlActivity with the object's toolbar settings.
														// Other http(s) URLs open in an external viewer only
														// if one resolves. Both paths return true even when
														// an exception was printed.
														if (url.toLowerCase().startsWith("http")) {
															try {
																if (url.toLowerCase().contains("digivents.net")) {
																	url = Utility.buildQueryString(OggettoActivity.this, url);

																	Intent myIntent = new Intent(OggettoActivity.this, HtmlActivity.class);
																	myIntent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
																	myIntent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
																	myIntent.putExtra("url", url);
																	OggettoActivity.this.startActivity(myIntent);
																}
																else {
																	Uri uri = Uri.parse(url);
																	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
																	// Verify it resolves
																	if (intent.resolveActivity(getPackageManager()) != null) {
																		startActivity(intent);
																	}
																}
															} catch (Throwable e) {
																e.printStackTrace();
															}
															return true;
														} else {
															// Non-http links go to handleDigiventsDeepLink; when
															// it declines, false lets the WebView load the URL
															// itself.
															if (Utility.handleDigiventsDeepLink(OggettoActivity.this, stat, url))
																return true;
														}
													}
													return false;
												}
											});
									// Page console output is logged at error level with its source
									// and line, and returning true marks it handled.
									wvWeb.setWebChromeClient(new WebChromeClient() {
										@Override
										public boolean onConsoleMessage(ConsoleMessage message) {
											Log.e("WEB-CONSOLE", message.message() + "\n\ton " + message.sourceId() + ":" + message.lineNumber());
											return true;
										}
									});
									// With a null value the WebView is already registered in
									// webViews but is never loaded or attached, so an empty llwv
									// is still added to the container.
									if (attributo.value == null)
										return;
									String text = attributo.value.toString();
									//replaceUserVars
									boolean containsUserVars = text.contains("[[") && text.contains("]]");
									if (attributo.isTemplate || containsUserVars)
										text = Utility.replaceUserVars(getApplicationContext(), evtUser, text);
									// Wraps the text in a page that declares the app's regular and
									// bold fonts via @font-face and colors body and bold text with
									// the theme's default text color. The font URLs are relative,
									// so they resolve against the asset base URL passed to
									// loadDataWithBaseURL.
									String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+
											"<html>"+
											"\t<head>"+
											"       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"+
											"\t\t<style>"+
											"           @font-face {"+
											"               font-family: 'CustomFontRegular';"+
											"               src: url('" + getDigiventsContext().getFontRegularName() + "');"+
											"           }"+
											"           @font-face {"+
											"               font-family: 'CustomFontBold';"+
											"               src: url('" + getDigiventsContext().getFontBoldName() + "');"+
											"           }"+
											"\t\t    body {"+
											"               font-family: 'CustomFontRegular';"+
											"\t\t\t    color:"+ThemeSettings.textColorHexDefault(getDigiventsContext())+";"+
											"\t\t    }"+
											"\t\t    b, strong {"+
											"               font-family: 'CustomFontBold';"+
											"\t\t\t    color:"+ThemeSettings.textColorHexDefault(getDigiventsContext())+";"+
											"\t\t    }"+
											"\t\t</style>"+
											"\t</head>"+
											"\t<body>"+
											"       "+text+
											"\t</body>"+
											"</html>";

									wvWeb.setDrawingCacheEnabled(false);
									wvWeb.getSettings().setDomStorageEnabled(true);
									wvWeb.getSettings().setJavaScriptEnabled(true);
									// File access stays on so the asset-based page and its fonts
									// can load. From API 16, pages loaded from file URLs are
									// barred from reading other file or cross-origin content.
									wvWeb.getSettings().setAllowFileAccess(true);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										wvWeb.getSettings().setAllowFileAccessFromFileURLs(false);
										wvWeb.getSettings().setAllowUniversalAccessFromFileURLs(false);
									}
									wvWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
									wvWeb.getSettings().setDefaultTextEncodingName("utf-8");
									wvWeb.setVisibility(View.VISIBLE);
									wvWeb.setBackgroundColor(Color.TRANSPARENT);
									wvWeb.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
									llwv.addView(wvWeb);

									//applico il colore
									Utility.setViewGroupTextColor(llwv, ThemeSettings.textColorDefault(getDigiventsContext()));
								}
							});
							if (attributo.name == null)
								continue;
							currentView = llwv;
						} else
							//Video
							if (attributo.type.equals("VIDEO")) {
								final LinearLayout layout = new LinearLayout(this);
								LinearLayout.LayoutParams linLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								linLayParams.setMargins(pixels, pixels, pixels, pixels);//al posto dei margini si può usare altro --> stack view
								linLayParams.gravity = Gravity.RIGHT;
								layout.setGravity(Gravity.RIGHT);
								layout.setLayoutParams(linLayParams);
								if (3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
									Drawable background = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
										layout.setBackgroundDrawable(background);
									} else {
										layout.setBackground(background);
									}

								}
								final TextView tv = new TextView(this);
								tv.setText(R.string.view_video);
								tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
								tv.setHeight((int) (35 * Utility.getDensity(this)));
								tv.setCompoundDrawablePadding(1);
								tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.video_icon), null);
								tv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(getBaseContext(), VideoViewActivity.class);
										intent.putExtra("pathVideo", (String) attributo.value);
										startActivity(intent);
									}
								});
								layout.addView(tv);
								//applico il colore
								Utility.setViewGroupTextColor(layout, ThemeSettings.Cell.textColor(getDigiventsContext()));
								currentView = layout;
							} else
								//Booking dei checkin in sessioni
								if (attributo.type.equals("BOOKING")) {
									if (bookingList == null)
										bookingList = new GroupedCollection();

									try {
										long idSessione = Long.parseLong(attributo.value.toString());
										final SessioneCheckin sessioneCheckin = getApplicationData().findSessioneCheckin(idSessione);

										//solo se sessione checkin è una sessione abilitata/aperta alle prenotazioni
										if (sessioneCheckin.isBooking() && sessioneCheckin.getSessione_ValidoDal() != null) {
											// The group key is the formatted start date, so two
											// sessions on the same day share one group and later
											// one card; items keep attribute order inside a group.
											String dateString = DigiventsDateUtils.formatDate(this, sessioneCheckin.getSessione_ValidoDal(), true);
											GroupedCollection.Item booking = bookingList.findItem(dateString);
											if (booking == null)
												booking = bookingList.addItem(dateString);

											//idSessione
											Map<String, Object> item = new HashMap<String, Object>();
											item.put("idSessione", attributo.value);

											//descrizione
											item.put("descrizione", sessioneCheckin.getNome());

											//startTime
											if(sessioneCheckin.getSessione_ValidoDal() != null)
												item.put("start_date", sessioneCheckin.getSessione_ValidoDal());
											else
												item.put("start_date", null);

											//endTime
											if(sessioneCheckin.getSessione_ValidoAl() != null && sessioneCheckin.getSessione_ValidoAl().after(sessioneCheckin.getSessione_ValidoDal()))
												item.put("end_date", sessioneCheckin.getSessione_ValidoAl());
											else
												item.put("end_date", null);

											booking.addItem(item);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									//il booking è trattato a parte, in fondo all'oggetto
								} else {


									// Default text attributes. Width starts as MATCH_PARENT, or
									// WRAP_CONTENT for titles, and alignment can override it; "C"
									// also centres the whole shared title row.
									final TextView tvc = new TextView(this);

									int width = LinearLayout.LayoutParams.MATCH_PARENT;
									if (attributo.titolo)
										width = LinearLayout.LayoutParams.WRAP_CONTENT;

									if ("C".equalsIgnoreCase(attributo.allineamento)) {
										llTitle.setGravity(Gravity.CENTER);
										tvc.setGravity(Gravity.CENTER_HORIZONTAL);
										width = LinearLayout.LayoutParams.WRAP_CONTENT;
									} else if ("L".equalsIgnoreCase(attributo.allineamento)) {
										tvc.setGravity(Gravity.LEFT);
										width = LinearLayout.LayoutParams.MATCH_PARENT;
									} else if ("R".equalsIgnoreCase(attributo.allineamento)) {
										tvc.setGravity(Gravity.RIGHT);
										width = LinearLayout.LayoutParams.MATCH_PARENT;
									} else if ("J".equalsIgnoreCase(attributo.allineamento)) {
										tvc.setGravity(Gravity.LEFT);
										width = LinearLayout.LayoutParams.MATCH_PARENT;
									} 

									// DOCUMENTO rows are right-aligned and vertically centred
									// whatever alignment was chosen above.
									if ("DOCUMENTO".equalsIgnoreCase(attributo.type)) {
										tvc.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
										width = LinearLayout.LayoutParams.MATCH_PARENT;
									}

									LinearLayout.LayoutParams tvcParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
									tvcParams.setMargins(pixels, pixels, pixels, pixels);//al posto dei margini si può usare altro --> stack view
									tvc.setLayoutParams(tvcParams);
									//labels
									if (attributo.value == null)
										continue;
									String text = attributo.value.toString();
									boolean containsUserVars = text.contains("[[") && text.contains("]]");
									if (attributo.isTemplate || containsUserVars)
										text = Utility.replaceUserVars(getApplicationContext(), evtUser, text);
									boolean addLabelPrefix = !attributo.label.isEmpty();
									// DATA values must be Date objects; the device's short date
									// format replaces any user-variable text built above.
									if ("DATA".equalsIgnoreCase(attributo.type)) {
										Date date = (Date) attributo.value;
										text = DateFormat.getDateFormat(this).format(date);
									} else if ("DOCUMENTO".equalsIgnoreCase(attributo.type)) {//se è allegato
										if (!addLabelPrefix)
											attributo.label = getString(R.string.view_document);
										tvc.setText(attributo.label);
										final Drawable dImg = getResources().getDrawable(R.drawable.documento);
										tvc.setHeight((int) (35 * Utility.getDensity(this)));
										tvc.setCompoundDrawablePadding(1);

										tvc.setCompoundDrawablesWithIntrinsicBounds(null, null, dImg, null);

										final String pdf = text;
										tvc.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View view) {
												TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
												Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
												intent.putExtra("pdf", pdf);
												if (tipoOggetto != null){
													intent.putExtra("titolo", tipoOggetto.getLabelTipoOggetto());
												}
												else{
													intent.putExtra("titolo", "");
												}
												if(oggetto.attrValueByName("Id") instanceof  String){
													intent.putExtra("id", Long.parseLong(oggetto.attrValueByName("Id").toString()));
												}
												else{
													intent.putExtra("id", (Long) oggetto.attrValueByName("Id"));
												}
												startActivity(intent);
											}
										});
										text = null;
										addLabelPrefix = false;
									}
									//
									if (text != null) {//se null va nei casi speciali
										// Title text views are tagged with the attribute name plus
										// "@@titolo".
										if (attributo.titolo) {
											tvc.setTextAppearance(this, R.style.FontTextTitolo);
											tvc.setTag(attributo.name + "@@titolo");
										} else {
											tvc.setTextAppearance(this, R.style.FontText);
										}

										// Linkify runs later on the UI thread; when it finds any
										// link, the auto-link mask is narrowed to web URLs.
										getHandler().post(new Runnable() {
											public void run() {
												if (Linkify.addLinks(tvc, Linkify.ALL)) {
													tvc.setAutoLinkMask(Linkify.WEB_URLS);
												}
											}
										});
										tvc.setText(text);
										//se il tipo è web applica un hyperlink
										if ((attributo.name.toLowerCase().contains("web") || attributo.name.toLowerCase().contains("link")) || "URL".equalsIgnoreCase(attributo.type)) {
											if (getApplicationData().ID_EVENTO() != 355L) {
												tvc.setText(" ");
												tvc.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
											}
											tvc.setClickable(true);
											final String finalText = text;
											tvc.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													Intent myIntent = new Intent(OggettoActivity.this, HtmlActivity.class);
													myIntent.putExtra("url", finalText);
												myIntent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
												myIntent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
												OggettoActivity.this.startActivity(myIntent);
												}
											});
										}
									}
									//interventi speciali
									if (addLabelPrefix) {
										// Bolds the label and its ": ", e.g. label "Phone" and
										// text "123" give "Phone: 123" with the first 5 + 2 = 7
										// characters bold.
										Spannable spanRange = new SpannableString(attributo.label + ": " + tvc.getText());
										spanRange.setSpan(new StyleSpan(Typeface.BOLD), 0, attributo.label.length() + 2, 0);
										tvc.setText(spanRange);
									}
									//
									if (attributo.titolo) {
										tvc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
										tvcParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
										getHandler().post(new Runnable() {
											public void run() {
												llTitle.addView(tvc);
												//
												Utility.setViewGroupTextColor(llTitle, ThemeSettings.textColorDefault(getDigiventsContext()));
											}
										});
										currentView = llTitle;
									} else {
										//Se non è titolo
										final LinearLayout lltv = new LinearLayout(this);
										LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										lllp.gravity = Gravity.CENTER_HORIZONTAL;
										//LinearLayout OUT per LABELS
										lltv.setLayoutParams(lllp);
										lllp.setMargins(pixels, pixels, pixels, pixels);
										//imposta lo sfondo tranne che per il tipo oggetto 3282
										if (3282L != Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())) {
											Drawable background = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
												lltv.setBackgroundDrawable(background);
											} else {
												lltv.setBackground(background);
											}

										}

										int gravity = Gravity.LEFT;
										if ("C".equalsIgnoreCase(attributo.allineamento)) {
											gravity = Gravity.CENTER;
										} else if ("L".equalsIgnoreCase(attributo.allineamento)) {
											gravity = Gravity.LEFT;
										} else if ("R".equalsIgnoreCase(attributo.allineamento)) {
											gravity = Gravity.RIGHT;
										} else if ("J".equalsIgnoreCase(attributo.allineamento)) {
											gravity = Gravity.LEFT;
										}

										((LinearLayout.LayoutParams) tvc.getLayoutParams()).gravity = gravity | Gravity.CENTER_VERTICAL;
										((LinearLayout.LayoutParams) tvc.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
										//Se si sta aggiungendo un  link:
										if ((getApplicationData().ID_EVENTO() != 355L && attributo.name.toLowerCase().contains("web")) || (attributo.name.toLowerCase().contains("link")) || "URL".equalsIgnoreCase(attributo.type)) {
											ImageView ivSitoWeb = new ImageView(this);
											ivSitoWeb.setImageResource(R.drawable.sitoweb);
											final int w = (int) (35 * Utility.getDensity(this));
											LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(w, w);
											tvParams.setMargins(pixels, pixels, pixels, pixels);
											ivSitoWeb.setLayoutParams(tvParams);
											//
											tvc.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

											if (!attributo.label.isEmpty()) {
												tvc.setText(attributo.label);
											}
											else {
												tvc.setText(getString(R.string.show_web_site));
											}
											//allineamento a destra
											lltv.setGravity(Gravity.RIGHT);
											getHandler().post(new Runnable() {
												public void run() {
													lltv.setOrientation(LinearLayout.HORIZONTAL);
													lltv.addView(tvc);//inserimento dell'icona e della label
												lltv.addView(ivSitoWeb);

												//applico il colore
												Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor(getDigiventsContext()));
												}
											});
											final String lbl = attributo.label;
											final String link = text;
											lltv.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													if (link.toLowerCase().endsWith(".pdf")) {
														// Open PDF in a separate activity
														Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
														intent.putExtra("pdf", link);
														intent.putExtra("titolo", lbl);
														intent.putExtra("id", (Long) oggetto.attrValueByName("Id"));
														startActivity(intent);
													} else {
														Intent myIntent = new Intent(OggettoActivity.this, HtmlActivity.class);
														myIntent.putExtra("url", link);
														myIntent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
														myIntent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
														OggettoActivity.this.startActivity(myIntent);
													}
												}
											});
										} else {
											getHandler().post(new Runnable() {
												public void run() {
													lltv.addView(tvc);
													//applico il colore
													Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor(getDigiventsContext()));
												}
											});
										}
										currentView = lltv;
									}//end else
								}
				//Ritardatore
				try {
					// A 100 ms pause on the worker thread after every attribute that reaches this
					// point, so an object with 20 shown attributes spends at least 2 s in this
					// loop.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				final View v = currentView;
				// Map and booking attributes leave currentView null, so nothing is added here for
				// them. The map arrives through its fragment (a rebuild adds its view again), and
				// bookings arrive as cards after the loop.
				if (v != null) {
					// Every title attribute sets currentView to llTitle, but only the first one
					// queues the add.
					if (v == llTitle) {
						if (!wasTitleAdded) {
							getHandler().post(new Runnable() {
								public void run() {
									container.addView(v);
								}
							});
							wasTitleAdded = true;
						}
					}
					else {
						getHandler().post(new Runnable() {
							public void run() {
								container.addView(v);
							}
						});
					}
				}
				else {
					System.out.println("v is null");
				}
			}
			//inserisce lista Booking
			if (bookingList != null && bookingList.itemsCount() > 0) {
				//ORDINA LISTA
				Collections.sort(bookingList.items(), new Comparator<GroupedCollection.Item>() {
					@Override
					public int compare(GroupedCollection.Item i1, GroupedCollection.Item i2) {
						return ((Date) i1.items().get(0).get("start_date")).compareTo((Date) i2.items().get(0).get("start_date"));
					}
				});
				// Copied into a final local for the posted runnable, because the bookingList field
				// is reset by the next build.
				final GroupedCollection bookings = bookingList;

				getHandler().post(new Runnable() {
					@Override
					public void run() {
						LayoutInflater li = LayoutInflater.from(OggettoActivity.this);
						Drawable backgroundDrawable = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
						Drawable backgroundDrawableDark = ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext());

						int pixels = Math.round(5 * Utility.getDensity(OggettoActivity.this));
						LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						llLayoutParams.setMargins(pixels, pixels, pixels, pixels);

						for (GroupedCollection.Item item : bookings.items()) {
							// Each date group becomes one card with the lowercased date. Each
							// session becomes a clickable row followed by a 5 dp spacer.
							LinearLayout llDataSessione = (LinearLayout) li.inflate(R.layout.com_raltalix_myagenda_row_layout, null);
							TextView   tvData            = llDataSessione.findViewById(R.id.tvMyAgendaRowData);
							LinearLayout llSessioni = llDataSessione.findViewById(R.id.llMyAgendaRowSessions);
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								llDataSessione.setBackground(backgroundDrawable);
							} else {
								llDataSessione.setBackgroundDrawable(backgroundDrawable);
							}
							
							llDataSessione.setLayoutParams(llLayoutParams);

							tvData.setText(item.getGroupField().toLowerCase());
							tvData.setTag("IS_CELL_TEXT");
							

							for (Map<String, Object> sessione : item.items()) {
								RelativeLayout llItem = (RelativeLayout) li.inflate(R.layout.com_raltalix_oggetto_myagenda, null);
								LinearLayout ll_main = llItem.findViewById(R.id.ll_main);
								LinearLayout ll_dates = llItem.findViewById(R.id.ll_dates);
								TextView tvSessioneValidoDal = llItem.findViewById(R.id.tvSessioneValidoDal);
								TextView tvSessioneValidoAl= llItem.findViewById(R.id.tvSessioneValidoAl);
								TextView tvNomeSessione = llItem.findViewById(R.id.tvNomeSessione);
								TextAwesome tavfFrame = llItem.findViewById(R.id.myagenda_icon_details);

								// ll_main is rebuilt to hold only the session name and then the
								// dates row, in that order.
								ll_main.removeAllViews();
								ll_main.addView(tvNomeSessione);
								ll_main.addView(ll_dates);

								tvSessioneValidoDal.setTag("IS_CELL_TEXT");
								tvSessioneValidoAl.setTag("IS_CELL_TEXT");
								tvNomeSessione.setTag("IS_CELL_TEXT");
								tavfFrame.setTag("IS_CELL_TEXT");
								
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									llItem.setBackground(backgroundDrawableDark);
								} else {
									llItem.setBackgroundDrawable(backgroundDrawableDark);
								}

								// Set start time
								tvSessioneValidoDal.setText(DigiventsDateUtils.formatTime(getDigiventsContext(), (Date) sessione.get("start_date"), false));
								tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
								
								// Set end time 
								if(sessione.get("end_date") != null && ((Date) sessione.get("end_date")).after((Date) sessione.get("start_date"))) {
									tvSessioneValidoAl.setText(" - " + DigiventsDateUtils.formatTime(getDigiventsContext(), (Date) sessione.get("end_date"), false));
									tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
								} else {
									tvSessioneValidoAl.setVisibility(View.GONE);
								}

								// Set descrizione sessione
								if(sessione.get("descrizione") != null && sessione.get("descrizione").toString().trim().length() > 0) {
									tvNomeSessione.setText(sessione.get("descrizione").toString());
									tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
								} else {
									tvNomeSessione.setVisibility(View.GONE);
								}
								
								// Set click listener
								llItem.setTag(sessione.get("idSessione"));
								llItem.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View view) 
									{
										// The tag holds the original attribute value, so it is
										// turned back into a long through its text before opening
										// the booking session view.
										String myCheckinSessioneId = view.getTag().toString();
										Utility.showBookingSessionView(OggettoActivity.this, Long.parseLong(myCheckinSessioneId));
									}
								});

								llSessioni.addView(llItem);

								// Margin bottom
								Space space = new Space(OggettoActivity.this);
								LinearLayout.LayoutParams spSessioneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels);
								space.setLayoutParams(spSessioneParams);
								llSessioni.addView(space);
							}

							// Inserisce la card
							container.addView(llDataSessione);
							Utility.setViewGroupTextColor(llDataSessione, ThemeSettings.Cell.textColor(getDigiventsContext()));
						}
					}
				});
			}
			// Queued after every other post from this build, so map setup, appointment cards and
			// the rating view come after all attribute views and booking cards.
			getHandler().post(new Runnable() {
				public void run() {
					//inizializzo la Mappa
					if (mMapFragment != null) {
						setUpMapIfNeeded();
					}
					// The object id from the intent is passed as the id parameter of
					// findAppuntamenti; any exception there is printed and the page continues.
					long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
					try {
						findAppuntamenti(container, idOggetto);
					} catch (Exception e) {
						e.printStackTrace();
					}

					//solo se il tipo oggetto è un modulo di valutazione lo aggiunge
					try {
						// A missing or unknown type ends in a caught exception, so no rating view
						// is added. For rating types the RatingView gets the object id and the
						// MODULO stats type.
						TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto((Long) oggetto.attrValueByName("IdTipoOggetto"));
						final boolean isModuloValutazione = tipoOggetto.isRating();
						if (isModuloValutazione){//stelline sotto al modulo
							runOnUiThread(new Runnable() {
								public void run() {
									RatingView ratingView = new RatingView(OggettoActivity.this, idOggetto, StatsManager.StatsType.MODULO);
									if (getApplicationData().ID_EVENTO() == 833L){
										Utility.setViewGroupTextColor(ratingView, Color.parseColor("#1f5d8f"));
									}
									container.addView(ratingView);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Shows the returned audio URL in an alert.
	 */
	private void onAudioRecordComplete(String audioUrl) {
		Utility.showAlert(this, audioUrl);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 5950 are handled here and not passed to super, and for that
		// code data must not be null.
		if (requestCode == 5950){
			onAudioRecordComplete(data.getStringExtra("Sent-Audio-File-Url"));
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	//crea una view dato un Oggetto passato come parametro
	public View getViewOggetto(Map<String, Object> obj) {
		TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto((Long) obj.get("IdTipoOggetto"));
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.com_raltalix_dynamic_row_layout, null, false);
		TextAwesome tafvFreccia = vg.findViewById(R.id.ivFrecciaLista);
		ImageView ivDynamic = vg.findViewById(R.id.ivDinamicRow);
		LinearLayout llDynamic = vg.findViewById(R.id.llDynamicRow);
		LinearLayout llDynamicSub = vg.findViewById(R.id.llDynamicRowSubtitle);
		LinearLayout llDynamicTit = vg.findViewById(R.id.llDynamicRowTitle);
		RelativeLayout rlivdyn = vg.findViewById(R.id.rlivDinamicRow);

		// The inflated layout's children are removed and only the title and subtitle containers
		// are put back, so llDynamic holds just those two.
		llDynamic.removeAllViews();

		llDynamicTit.removeAllViews();

		llDynamicSub.removeAllViews();
		llDynamic.addView(llDynamicTit);
		llDynamic.addView(llDynamicSub);

		ivDynamic.setImageResource(R.drawable.wait);
		ivDynamic.setVisibility(View.GONE);
		rlivdyn.setVisibility(View.GONE);

		PositionPreserveMap<String, Object> visibleAttributi = new PositionPreserveMap<String, Object>();

		for (String key : obj.keySet()) {
			if (obj.containsKey(key + "@@titolo"))
				visibleAttributi.put(key, obj.get(key));
		}

		if (visibleAttributi.isEmpty()) {
			visibleAttributi.put("Titolo", tipoOggetto.getLabelTipoOggetto());
			visibleAttributi.put("Titolo@@type", "TESTO");
			visibleAttributi.put("Titolo@@preview", true);
			visibleAttributi.put("Titolo@@titolo", true);
			visibleAttributi.put("Titolo@@allineamento", "L");
		}

		for (String key : obj.keySet()) {
			if (!visibleAttributi.containsKey(key))
				visibleAttributi.put(key, obj.get(key));
		}

		//Ha soltanto l'attributo Id
		if (visibleAttributi.keySet().size() == 1) {
			final TextView tvc = new TextView(vg.getContext());

			//se gruppo=null scrive il nome del tipo oggetto
			if (visibleAttributi.get("gruppo") == null) {
				try {
					Long id = (Long) visibleAttributi.get("Id");
					Map<String, Object> relatedOggetto = getApplicationData().findOggetto(id);
					if (relatedOggetto != null) {
						TipoOggetto tipoOggettoRelated = getApplicationData().findTipoOggetto((Long) relatedOggetto.get("IdTipoOggetto"));
						String labelTipoOggetto = tipoOggettoRelated.getLabel();
						tvc.setText(labelTipoOggetto != null ? labelTipoOggetto : tipoOggettoRelated.getDescrizione());
					}
				} catch (Exception ignored) {
				}
			} else {
				tvc.setText("" + visibleAttributi.get("gruppo"));
			}

			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvParams.gravity = Gravity.LEFT;
			tvParams.rightMargin = (int) (5 * Utility.getDensity(this));
			tvc.setLayoutParams(tvParams);

			tvc.setTextAppearance(vg.getContext(), R.style.FontTextLista);
			tvc.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
			
			if (getApplicationData().ID_EVENTO() == 222L) {
				try {
					tvc.setTextColor(Color.WHITE);
					tafvFreccia.setTextColor(Color.WHITE);
				} catch (Exception e) {
				}
			}
			llDynamicTit.addView(tvc);
		} else {
			//se l'oggetto è di tipo BOOKING_SESSION mostra la label del tipo oggetto come titolo
			if ("BOOKING_SESSION".equalsIgnoreCase(tipoOggetto.getTag())) {
				String label = tipoOggetto.getLabel();
				final TextView tvc = new TextView(vg.getContext());
				LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tvParams.gravity = Gravity.CENTER_VERTICAL;

				tvParams.rightMargin = (int) (5 * Utility.getDensity(this));
				tvc.setLayoutParams(tvParams);

				tvc.setText(label + " ");

				if (llDynamicTit.getChildCount() > 0) {
					TextView tvl = (TextView) llDynamicTit.getChildAt(0);
					String labelTitolo = tvl.getText() + " " + tvc.getText();
					tvl.setText(labelTitolo);
				} else {
					if (getApplicationData().ID_EVENTO() != 304L) {
						tvc.setTextAppearance(vg.getContext(), R.style.FontTextLista);
					}
					llDynamicTit.addView(tvc);
				}
			} else {
				//aggiunge i campi alla lista
				boolean isImageSet = false;
				// Skips Id, every companion key and fields marked invisible that have no
				// "@@preview" companion.
				for (String field : visibleAttributi.keySet()) {
					if (field.equals("Id") || field.contains("@@") || (visibleAttributi.keySet().contains(field + "@@invisible") && !visibleAttributi.keySet().contains(field + "@@preview")))
						continue;

					// A non-null gruppo turns the whole row into a centred group header with a
					// transparent background, no arrow and no image. The method returns at once,
					// so the cell background below is not applied.
					String gruppo = (String)visibleAttributi.get("gruppo");
					if (gruppo != null) {
						TextView tvGruppo = new TextView(vg.getContext());
						tvGruppo.setTextAppearance(vg.getContext(), R.style.FontTextTitolo);
						
						LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						tvParams.topMargin = (int) (5 * Utility.getDensity(this));
						tvGruppo.setGravity(Gravity.CENTER);
						tvParams.gravity = Gravity.CENTER;
						
						tvGruppo.setLayoutParams(tvParams);
						tvGruppo.setText(gruppo);
						llDynamic.addView(tvGruppo);
						llDynamic.setGravity(Gravity.CENTER);
						llDynamic.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
						vg.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
						vg.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
						vg.setBackgroundColor(vg.getResources().getColor(android.R.color.transparent));
						vg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						Utility.setViewGroupTextColor(vg, ThemeSettings.Cell.textColor(getDigiventsContext()));
						return vg;
					}
					else if (llDynamic.getLayoutParams() == null) {
						RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						llDynamic.setGravity(Gravity.CENTER_VERTICAL);
						rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
						llDynamic.setLayoutParams(rlParams);
					}

					String type = (String) visibleAttributi.get(field + "@@type");

					//Visibilita dell'imageView nella Row filtrata
					if (visibleAttributi.values().contains("IMMAGINE"))  rlivdyn.setVisibility(View.VISIBLE);
					else rlivdyn.setVisibility(View.GONE);

					//aggiunge l'immagine alle cell , soltanto quando risultano piu' di 1 campi nell'oggetto
					if ("IMMAGINE".equalsIgnoreCase(type) && !isImageSet) {
						try {
							final String drawableUrl = Utility.drawableUrl(visibleAttributi.get(field).toString(), 1);

							if (!drawableUrl.isEmpty()) {
								ivDynamic.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(drawableUrl, ivDynamic, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(final String imageUri, final View view) {
									}

									@Override
									public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() 
											{
												view.setVisibility(View.VISIBLE);
											}
										});
									}

									@Override
									public void onLoadingCancelled(final String imageUri, final View view) {
									}

									@Override
									public void onLoadingComplete(final String imageUri, final View view, final Bitmap bitmap) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() 
											{
												((ImageView) view).setImageBitmap(bitmap);
											}
										});
									}
								});
							}
						} catch (Exception e) {
						}
						isImageSet = true;

					} 
					else if (visibleAttributi.containsKey(field + "@@titolo")) {
						String labelTitolo = "";

						final TipoOggetto tipoOggettoCell = getApplicationData().findTipoOggetto((Long) visibleAttributi.get("IdTipoOggetto"));

						//Il nome del modulo fa da titolo
						if ("HELP_DESK".equals(tipoOggettoCell.getTag())) {
							labelTitolo = tipoOggettoCell.getLabel();
						} 
						else 
						{
							if (visibleAttributi.get(field) == null) {
								String label = tipoOggettoCell.getLabel();
								visibleAttributi.put(field, label != null ? label : tipoOggettoCell.getDescrizione());
							}

							labelTitolo = visibleAttributi.get(field).toString();
						}

						final TextView tvcr = new TextView(vg.getContext());

						LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						tvParams.gravity = Gravity.CENTER_VERTICAL;
						tvParams.rightMargin = (int) (5 * Utility.getDensity(this));
						tvcr.setLayoutParams(tvParams);

						tvcr.setText(labelTitolo + " ");
						if (llDynamicTit.getChildCount() > 0) {
							TextView tvli = (TextView) llDynamicTit.getChildAt(0);
							String label = tvli.getText() + " " + tvcr.getText();
							tvli.setText(label);
						} else {
							if (getApplicationData().ID_EVENTO() != 304L) {//nel caso rimuove lo stile
								tvcr.setTextAppearance(vg.getContext(), R.style.FontTextLista);
							}
							llDynamicTit.addView(tvcr);

						}
						tvcr.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
						if (getApplicationData().ID_EVENTO() == 222L) {
							try{
								tvcr.setTextColor(Color.WHITE);
								tafvFreccia.setTextColor(Color.WHITE);
							}catch(Exception e){
							}
						}
					} 
				}
			}
		}
		// Normal rows end with the cell background, the cell text color and a 5 dp top margin.
		Drawable background = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			vg.setBackgroundDrawable(background);
		} else {
			vg.setBackground(background);
		}
		Utility.setViewGroupTextColor(vg, ThemeSettings.Cell.textColor(getDigiventsContext()));
		LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linParams.setMargins(0, Math.round(5 * Utility.getDensity(this)), 0, 0);
		vg.setLayoutParams(linParams);
		//
		return vg;
	}
	/**
	 * Runs on the UI thread from build's last post and adds one block of appointment cards, or
	 * nothing when the list is null or empty. Appointments are grouped by the device's short date
	 * and sorted by the first item's start. Here start_date and end_date are Calendar values,
	 * unlike the Date values used for bookings.
	 */
	private void findAppuntamenti(final ViewGroup container, long idUtente) {
		List<Appuntamento> lista = getApplicationData().findAppuntamentiRelatore(idUtente);
		if (lista != null && lista.size() != 0) {
			//GroupedCollection
			SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(this);
			GroupedCollection gc = new GroupedCollection();
			//iterazione in gc
			for (Appuntamento myItm : lista) {
				// Groups are keyed by the device's short date format and later sorted by date.
				String dateString = dateFormat.format(myItm.getDataOra().getTime());
				GroupedCollection.Item booking = gc.findItem(dateString);
				if (booking == null)
					booking = gc.addItem(dateString);
				//idSessione dell'evento
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("idSessione", myItm.getId());
				// Descrizione sessione
				item.put("descrizione", myItm.getTitolo());
				item.put("agenda", myItm.getAgenda());
				//Hour start
				item.put("start_date", myItm.getDataOra());
				// hour end
				item.put("end_date", myItm.getDataOraFine());
				//id_tipo_oggetto
				item.put("id_tipo_oggetto", myItm.getIdTipoOggetto());
				booking.addItem(item);
			}
			//ORDINA LISTA
			Collections.sort(gc.items(), new Comparator<GroupedCollection.Item>() {
				@Override
				public int compare(GroupedCollection.Item i1, GroupedCollection.Item i2) {
					return ((Calendar) i1.items().get(0).get("start_date")).compareTo((Calendar) i2.items().get(0).get("start_date"));
				}
			});
			//se la lista  ha qualche item viene inserito il layout
			LayoutInflater li = LayoutInflater.from(this);
			Drawable backgroundDrawable = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
			Drawable backgroundDrawableDark = ThemeSettings.Cell.getBackgroundDrawableDark(getDigiventsContext());

			final int pixels = Math.round(5 * Utility.getDensity(this));

			int topBottomMargin = Math.round(20*Utility.getDensity(this));

			LinearLayout.LayoutParams lLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lLLP.setMargins(0,0,0, pixels);

			LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 20 dp above and below, 5 dp at the sides.
			parentParams.setMargins(pixels, topBottomMargin, pixels, topBottomMargin);

			ViewGroup parentLlRowLayout = (ViewGroup) li.inflate(R.layout.layout_appuntamenti_associati, null);

			parentLlRowLayout.setLayoutParams(parentParams);

			Utility.setViewGroupTextColor(parentLlRowLayout, ThemeSettings.textColorDefault(getDigiventsContext()));

			LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llLayoutParams.setMargins(pixels,pixels,pixels,pixels);

			for (GroupedCollection.Item item : gc.items()) {
				LinearLayout llDataSessione = (LinearLayout) li.inflate(R.layout.com_raltalix_myagenda_row_layout, null);
				TextView tvData = llDataSessione.findViewById(R.id.tvMyAgendaRowData);
				LinearLayout llSessioni = llDataSessione.findViewById(R.id.llMyAgendaRowSessions);

				tvData.setText(item.getGroupField());

				for (Map<String, Object> sessione : item.items()) {
					RelativeLayout llItem = (RelativeLayout) li.inflate(R.layout.com_raltalix_oggetto_myagenda,null);
					TextView tvSessioneValidoDal = llItem.findViewById(R.id.tvSessioneValidoDal);
					TextView tvSessioneValidoAl  = llItem.findViewById(R.id.tvSessioneValidoAl);
					TextView tvNomeSessione      = llItem.findViewById(R.id.tvNomeSessione);

					//Dichiarazioni date
					Calendar dateStart = (Calendar) sessione.get("start_date");
					Calendar dateEnd   = (Calendar) sessione.get("end_date");

					// Set start time
					tvSessioneValidoDal.setText(DigiventsDateUtils.formatTime(this, dateStart.getTime(), true));
					tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);


					// Set end time
					if(sessione.get("end_date") != null && dateEnd.after(dateStart)) {
						tvSessioneValidoAl.setText(" - " + DigiventsDateUtils.formatTime(this, dateEnd.getTime(), true));
						tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					} else {
						tvSessioneValidoAl.setVisibility(View.GONE);
					}

					// Set descrizione sessione
					if(sessione.get("descrizione") != null && sessione.get("descrizione").toString().trim().length() > 0) {
						tvNomeSessione.setText(sessione.get("descrizione").toString());
						tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					} else {
						tvNomeSessione.setVisibility(View.GONE);
					}

					// Set click listener
					llItem.setTag(sessione.get("idSessione"));
					llItem.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The tag holds the appointment id set above, cast back to Long for
							// AgendaActivity.
							long myAppuntamentoId = (Long) view.getTag();
							Intent intent = new Intent(OggettoActivity.this, AgendaActivity.class);
							intent.putExtra("IdAppuntamento", myAppuntamentoId);
							startActivity(intent);
						}
					});


					LinearLayout.LayoutParams spSessioneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					spSessioneParams.setMargins(0, Math.round(5*Utility.getDensity(this)), 0, 0);
					llItem.setLayoutParams(spSessioneParams);

					llSessioni.addView(llItem);

					llSessioni.setLayoutParams(llLayoutParams);

					llItem.setBackground(backgroundDrawableDark);
				}

				// Inserisce la card
				llDataSessione.setLayoutParams(lLLP);


				Utility.setViewGroupTextColor(llDataSessione, ThemeSettings.Cell.textColor(getDigiventsContext()));
				parentLlRowLayout.addView(llDataSessione);

				llDataSessione.setBackground(backgroundDrawable);
			}

			container.addView(parentLlRowLayout);
		}
	}
	///////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		//
		super.onCreate(savedInstanceState);
		// onCreate fills oggetto only when it is null. Keys containing "@@" are not added as
		// fields, and sortAttributi then fixes the order in which build visits them.
		setContentView(R.layout.com_raltalix_oggetto);
		// Defaults to 0 when the extra is missing, which findOggetto is then asked for.
		final long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		// USER
		evtUser = getApplicationData().USER_FULL();
		//Ottiene il riferimento all'oggetto e tutti i suoi dati da servirvi
		if (oggetto == null) {
			//costruito cliccando nella lista e riceve solo l'Id
			Map<String, Object> obj = getApplicationData().findOggetto(idOggetto);
			if (obj != null) {
				oggetto = new Oggetto();
				for (String fieldName : obj.keySet()) {
					if (!fieldName.contains("@@"))
						oggetto.addFieldFromMap(fieldName, obj);
				}
				oggetto.sortAttributi();
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The container is cleared on every start, so returning to this screen rebuilds the whole
		// page. This also removes the map fragment's view, which build adds again.
		final LinearLayout container = findViewById(R.id.llOggetti);
		container.removeAllViews();

		if (oggetto != null) {
			//se è di tipo custom field
			long idTipoOggetto = (Long) oggetto.attrValueByName("IdTipoOggetto");

			final TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto(idTipoOggetto);

			//
			if (tipoOggetto != null && "USER_CUSTOM_FIELD".equalsIgnoreCase(tipoOggetto.getTag())) {
				TextView tvTitoloList = findViewById(R.id.tvTitoloList);
				tvTitoloList.setText(tipoOggetto.getLabelTipoOggetto());
				tvTitoloList.setVisibility(View.VISIBLE);
			}
			//nuovo thread per la costruzione degli elementi
			final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));

			// build runs off the UI thread. Every view it makes reaches the UI thread through
			// getHandler().post or runOnUiThread, so the container is only changed on the main
			// thread, and views appear in the order their posts were queued. A build still running
			// from an earlier start is waited for, and the views it posted are removed.
			final Thread previous = buildThread;
			// The catch covers any failure in the join or the build, so the progress dialog is
			// always dismissed.
			Thread thread = new Thread(() ->
				{
					try {
						if (previous != null) {
							previous.join();
							runOnUiThread(container::removeAllViews);
						}
						build(container);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					progressDialog.dismiss();
				});

			// Stored before the thread starts, so the next onStart waits for this build.
			buildThread = thread;
			thread.start();
		}
	}
	@Override
	protected boolean showShareButton() {
		// The share button appears only when bookmarks are enabled in the configuration constants.
		return getConfigConstants().BOOKMARKS;
	}
	@Override
	protected void buildPopupMenu(View v) {
		popupMenu = new PopupMenu(this, v);

		popupMenu.inflate(R.menu.share_button_menu);

		// Bookmarks store the type by enum name and the id as text, so both are compared as
		// strings with the intent's id.
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);

		boolean alreadyAdded = false;
		for (Map<String, Object> bookmark : IoUtils.readBookmarks(getDigiventsContext(), false)) {
			if (bookmark.get("tipo").equals(EvtUserBookmarkType.Oggetto.toString()) && bookmark.get("id").equals("" + idOggetto)) {
				alreadyAdded = true;
				break;
			}
		}

		MenuItem iMenu;

		// Share and download are always hidden; add and remove bookmark are shown so that exactly
		// one is visible.
		iMenu = popupMenu.getMenu().findItem(R.id.share);
		if (iMenu != null)
			iMenu.setVisible(false);


		iMenu = popupMenu.getMenu().findItem(R.id.download);
		if (iMenu != null)
			iMenu.setVisible(false);

		iMenu = popupMenu.getMenu().findItem(R.id.add_to_bookmarks);
		if (iMenu != null)
			iMenu.setVisible(!alreadyAdded);

		iMenu = popupMenu.getMenu().findItem(R.id.remove_from_bookmarks);
		if (iMenu != null)
			iMenu.setVisible(alreadyAdded);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the two bookmark items are reported as handled.
				if (item.getItemId() == R.id.add_to_bookmarks) {
					addToBookmark();
				} else if (item.getItemId() == R.id.remove_from_bookmarks) {
					removeFromBookmarks();
				} else
					return false;

				return true;
			}
		});

		popupMenu.show();
	}
	/**
	 * Ids of 0 or below, including a missing extra, do nothing. The wait dialog stays up until the
	 * service callback, and a toast appears only when it reports success.
	 */
	private void addToBookmark() {
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if (idOggetto > 0) {
			final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);

			EvtUserBookmarkService.setBookmark(getDigiventsContext(), EvtUserBookmarkType.Oggetto, "" + idOggetto, true, data -> {

				progressDialog.dismiss();

				if (data.success) {
					Utility.showToast(this, getString(R.string.successsfully_added));
				}

			});
		}
	}
	private void removeFromBookmarks() {
		// Same flow as addToBookmark with the flag set to false.
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if (idOggetto > 0) {
			final ProgressDialog progressDialog = Utility.showWaitDialog(this, true);

			EvtUserBookmarkService.setBookmark(getDigiventsContext(), EvtUserBookmarkType.Oggetto, "" + idOggetto, false, data -> {

				progressDialog.dismiss();

				if (data.success) {
					Utility.showToast(this, getString(R.string.successsfully_added));
				}

			});
		}
	}
	@Override
	public void onPause() {
		// pauseTimers acts on all WebViews in the process, and onPause is called on each page
		// WebView from API 11.
		for (WebView wvWeb : webViews)
		{
			wvWeb.pauseTimers();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				wvWeb.onPause();
			}
		}
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// Each WebView is detached from its parent before destroy; failures while detaching or
		// clearing children are ignored.
		for (WebView wvWeb : webViews)
		{
			try
			{
				((ViewGroup) wvWeb.getParent()).removeView(wvWeb);
			} 
			catch (Exception e) {}

			try {wvWeb.removeAllViews();} catch (Exception e) {}

			wvWeb.destroy();
		}
		super.onDestroy(); // Always call the superclass
	}
	@Override
	protected void onResume() {
		// Reverses onPause for every WebView, then sets up the map if a fragment exists.
		for (WebView wvWeb : webViews)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				wvWeb.onResume();
			}
			//
			wvWeb.resumeTimers();
		}
		//
		super.onResume();
		if (mMapFragment != null) {
			setUpMapIfNeeded();
		}
	}
	/**
	 * Does nothing once mMap is set. The fragment is looked up again by tag, and if it is not
	 * attached yet the method returns, so a later call from onResume or build retries. When the
	 * map is ready, the fragment view becomes 65 % of the screen width tall, e.g. 702 px on a 1080
	 * px screen, with 5 dp margins. Its params are cast to LinearLayout params because the view
	 * sits in llOggetti.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if (mMapFragment == null) {
				return;
			}
			mMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					mMap = map;
					//lo zoom viene effettutato all'interno di setUpMap()
					mMapFragment.getView().getLayoutParams().height = (int) (0.65 * Utility.getDisplaySize(OggettoActivity.this).x);
					//setup margins
					((LinearLayout.LayoutParams) mMapFragment.getView().getLayoutParams()).leftMargin = Math.round(5 * Utility.getDensity(OggettoActivity.this));
					((LinearLayout.LayoutParams) mMapFragment.getView().getLayoutParams()).topMargin = Math.round(5 * Utility.getDensity(OggettoActivity.this));
					((LinearLayout.LayoutParams) mMapFragment.getView().getLayoutParams()).rightMargin = Math.round(5 * Utility.getDensity(OggettoActivity.this));
					//
					mMapFragment.getView().requestLayout();
					//

					try
					{
						MapsInitializer.initialize(OggettoActivity.this);
					} catch (Exception e)
					{
						e.printStackTrace();
					}

					setUpMap();
				}
			});
		}
	}
	private void setUpMap() {
		// Needs at least "lat,lon"; fewer parts place nothing, a missing zoom defaults to 15, and
		// non-numeric parts throw NumberFormatException. For example "45.0,9.0,12" centres on that
		// point at zoom 12.
		String[] mp = latLonZoom.split(",");
		if (mp.length < 2)
			return;
		//
		double lat, lon;
		float zoom;
		lat = Double.parseDouble(mp[0]);
		lon = Double.parseDouble(mp[1]);
		if (mp.length > 2)
			zoom = Float.parseFloat(mp[2]);
		else
			zoom = 15;
		MarkerOptions markerOpt = new MarkerOptions().position(new LatLng(lat, lon))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
		mMap.addMarker(markerOpt);
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		//
		final String pos = markerOpt.getPosition().latitude + "," + markerOpt.getPosition().longitude;
		// A marker tap starts navigation to the marker's coordinates, and returning false keeps
		// the map's default marker handling.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker m) {
				android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
						android.net.Uri.parse("google.navigation:q=" + pos));
				startActivity(intent);
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// When opened with fromLogin, back starts HomeActivity instead of the default behaviour,
		// and this activity is not finished.
		if (getIntent().getBooleanExtra("fromLogin", false)) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}
}
