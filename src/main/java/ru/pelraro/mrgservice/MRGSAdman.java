/*
 * Wraps one Adman instance for the "showcaseGames" format. setParam must supply slotId before init
 * does anything. init then creates or reuses the instance for the given Context, installs a
 * listener and starts loading. The listener forwards load completion and view completion to the
 * optional Delegate. The title, reload, show and stop methods act only when the SDK is enabled and
 * an instance exists. Each Adman call is wrapped in a catch of Throwable that logs the error. A
 * failure in init or startShow drops the instance, so later calls are skipped until init succeeds
 * again.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

import com.my.android.adman.Adman;
import com.my.android.adman.AdmanListener;
import com.my.android.adman.AdmanParams;
import com.my.android.adman.resources.ShowcaseResources;

public class MRGSAdman extends MRGSExtSDK {
	private Adman _adman = null;
	private Integer _slotId = null;
	private Delegate _delegate = null;
	private Context _context = null;

	void init(Context context) {
		super.init(context);
		if (isEnable() && _slotId != null) {
			// A different Context destroys and drops the previous instance. With the same Context
			// the existing instance is kept and only re-initialized and reloaded below.
			if ((_context != context) && (_adman != null)){
				try {
					Log.d("ADMAN++", "Destroy ");
					_adman.destroy();
				} catch (Throwable e) {
					Log.e("Adman", "Destroy Exception " + e.getMessage(), e);
				}
				_adman = null;
			}
			if (_adman == null){
				_adman = new Adman(context);	
			}
			_context = context;

			AdmanParams adParams = new AdmanParams(_slotId);
			adParams.addFormat("showcaseGames");
			try {
				_adman.init(adParams);
				_adman.setListener(new AdmanListener() {
					// Вызывается когда все форматы загружены.
					@Override
					public void onLoadComplete(int bannersCount, String[] formatsWithNotification) {
						// notification is true only when "showcaseGames" is among the formats that
						// have notifications. A null array leaves it false.
						boolean notification = false;
						MRGSLog.v("AdmanListener.OnLoadCompele " + bannersCount + " formatsWithNotification = " + formatsWithNotification);
						try {
						if (formatsWithNotification != null) {
							for (String format : formatsWithNotification) {
								if (format.equals("showcaseGames")){
									notification = true;
								}
							}
						}
						// The delegate hears about a load only when at least one banner arrived.
						// For example, bannersCount 0 produces no callback at all.
						if ((_delegate != null) && (bannersCount > 0)) {
							_delegate.onLoadComplete(notification);
						}
						} catch (Throwable e) {
							Log.e("Adman", "Listener onLoadComplete Exception " + e.getMessage(),e);
						}
					}

					// Вызывается в случае ошибки загрузки одного из форматов.
					@Override
					public void onLoadError() {
						Log.e("Adman", "OnLoadError");
					}

					// Вызывается в случае различных ошибок при работе с Адман.
					@Override
					public void onError() {
						Log.e("Adman", "OnError");
					}

					// Вызывается когда все рекламные баннеры, вызванные методом start, завершили работу.
					@Override
					public void onComplete() {
						try {
							if (_delegate != null) {
								_delegate.onViewComplete(); 
							}
						} catch (Throwable e) {
							Log.e("Adman", "Listener onComplete Exception " + e.getMessage(),e);
						}

						Log.i("Adman", "OnComplete");    
					}
				});

				_adman.load();
			} catch (Throwable e) {
				Log.e("Adman", "Init Exception " + e.getMessage(), e);
				// A failed init or load leaves _adman null, so reload, startShow, setTitle and
				// onStop are skipped until init succeeds.
				_adman = null;						
			}
		}
	}
	protected void setParam(String name, String val) {
		if (name.equals("slotId")) {
			// Only "slotId" is recognised and other names are ignored. A non-numeric value throws
			// NumberFormatException from Integer.valueOf.
			_slotId = Integer.valueOf(val);
		}
	}
	String getSdkName() {
		return "Adman";
	}
	void onStop() {
		if (isEnable() && _adman != null) {
			try {
				_adman.stop();
			} catch (Throwable e) {
				Log.e("Adman", "Stop Exception " + e.getMessage(), e);
			}
		}
	}
	void setDelegateAndName(Delegate delegate, String localName) {
		// The delegate is stored even when the SDK is disabled. The title is applied only when an
		// instance already exists, so a call made before init sets no title.
		_delegate = delegate;
		if (isEnable() && (_adman != null) && (localName != null)) {
			try {
				ShowcaseResources.setTitle(localName);
			} catch (Throwable e) {
				Log.e("Adman", "SetTitle Exception " + e.getMessage(), e);
			}
		}
	}
	void setTitle(String titleName) {
		if (isEnable() && (_adman != null)) {
			try {
				ShowcaseResources.setTitle(titleName);
			} catch (Throwable e) {
				Log.e("Adman", "SetTitle Exception " + e.getMessage(), e);
			}
		}
	}
	void reload() {
		if (isEnable() && (_adman != null)) {
			try {
				_adman.load();
			} catch (Throwable e) {
				Log.e("Adman", "Load Exception " + e.getMessage(), e);
			}
		}
	}
	void startShow() {
		if (isEnable() && (_adman != null)) {
			try {
				_adman.start("showcaseGames");
			} catch (Throwable e) {
				Log.e("Adman", "Show Exception " + e.getMessage(), e);
				// Dropping the instance after a failed start makes later show, reload and stop
				// calls do nothing until init runs again.
				_adman = null;
			}						
		}
	}
	public interface Delegate {
		void onLoadComplete(boolean notification);
		void onViewComplete();
	}

}
