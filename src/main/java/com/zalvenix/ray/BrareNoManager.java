/*
 * Keeps one lazily created instance that wraps the SDK facade from PPImpl.getInstance and passes
 * outcomes to static Natives calls. init must run first, since it stores the activity and handler
 * that later calls use and starts the SDK. Cloud data syncs in steps: loadMemberInfo clears
 * pendingKeys and asks the native side for its key list, which arrives through addPendingKey and
 * ends with endKeyList. endKeyList checks each server key on the native side and leads to
 * syncPendingKeys, or to syncLoadedKeys on the player's choice. Purchases look up the products map
 * that loadProductPrices fills.
 */
package com.zalvenix.ray;

import android.os.Handler;
import android.util.Log;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.LeaderboardParam;
import com.brareno.core.model.Member;
import com.brareno.core.model.MemberAppInfo;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.Storage;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductLifeType;
import com.brareno.core.model.purchase.PurchaseResultLog;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.BrareNoMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's bridge to the BrareNo platform SDK: login state, member info, cloud storage and its
 * key-list sync, purchases, rankings and sharing, each result handed on to the native side.
 */
public final class BrareNoManager
{
	private static final String TAG = "BrareNoManager";

	/** Written only by the native side, through Natives.RegistPubKeySalt. */
	public static int appId;
	public static String appKey;
	public static String appSecret;

	/** Actions the native side sends by ordinal, so the order is part of the protocol. */
	public enum ActionId
	{
		/**
		 * Ordinal 0, the only action that runs without a login.
		 */
		OPEN_LOGIN,
		MY_PROFILE,
		DASHBOARD,
		LEADERBOARD,
		ACHIEVEMENT,
		MEMBER_PROFILE,
		RANKING
	}

	/** sendMessage results: done, no network (sent by Natives), or a login is needed first. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NEED_LOGIN = 2;

	/** One row of a ranking, read by the native side. */
	public static final class RankingInfo
	{
		public int rank;
		public long memberId;
		public String nickname;
		public long score;
	}

	/**
	 * Created by the first getInstance and kept from then on.
	 */
	private static BrareNoManager instance = null;

	/**
	 * Only setState writes it, as state == 2; init and reinitialize change state without updating
	 * it.
	 */
	public boolean connected = false;
	/**
	 * True while a purchase waits for a login; retryDeferredPurchase clears it.
	 */
	public boolean loginPending = false;
	/**
	 * Set when a member-info request succeeds; nothing in this class resets it.
	 */
	public boolean memberInfoLoaded = false;

	/**
	 * 0 after init and 1 while auto-login runs; other values come through setState.
	 */
	private int state = 0;
	private MainActivity activity;
	private Handler handler;

	/**
	 * Product key of the purchase waiting for a login, or null.
	 */
	private String deferredProduct = null;
	/**
	 * -1 until the first loadProductPrices, so any other login time triggers a load.
	 */
	private long pricesLoadedAt = -1;
	/**
	 * Keyed by the package-prefixed product id, which is what buyItem looks up.
	 */
	private final Map<String, AppProduct> products = new HashMap<String, AppProduct>();

	private final List<String> pendingKeys = new ArrayList<String>();
	/**
	 * Server keys from the latest endKeyList, kept until syncPendingKeys or syncLoadedKeys.
	 */
	private final List<String> loadedKeys = new ArrayList<String>();

	public static BrareNoManager getInstance()
	{
		if(instance == null)
			instance = new BrareNoManager();

		return instance;
	}

	private static void log(String text) { Log.e(TAG, text); }

	/**
	 * Starts the SDK with the application's settings and the game's delegate. The engine has
	 * registered the app id by now (NativeGameCreate runs first) and learns the server target here.
	 */
	public final void init(MainActivity activity, Handler handler, MainActivity context)
	{
		this.activity = activity;
		this.handler = handler;

		PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
		options.pg = DMRApplication.store;
		options.logLevel = DMRApplication.logLevel;

		// Language 0 maps to KOR, 2 to JPN, and any other value to USA.
		PPConfig.Country country = MainActivity.getLanguage() == 0 ? PPConfig.Country.KOR
				: MainActivity.getLanguage() == 2 ? PPConfig.Country.JPN : PPConfig.Country.USA;

		// appId must already hold the value the native side registered.
		PPConfig config = new PPConfig(appId, DMRApplication.apiServer, country, false, options);
		PPImpl.initialize(config, new BrareNoDelegate(), context, handler);

		// Read from the config after initialize, so this call must follow it.
		Natives.SetTargetSvr(config.targetServer);
		state = 0;
	}

	private static PP pp()
	{
		return PPImpl.getInstance();
	}

	public final int getState()
	{
		return state;
	}

	/** 2 = logged in, 3 = auto-login failed. */
	public final void setState(int state)
	{
		this.state = state;
		// Only 2 counts as connected; for example, setState(3) after a failed auto-login leaves
		// connected false.
		connected = (state == 2);
	}

	/** Auto-login; the delegate reports the outcome. */
	public final void reinitialize()
	{
		// Stays 1 until the delegate reports back through setState.
		state = 1;
		pp().autoLogin();
	}

	public final String getReviewUrl()
	{
		return MainActivity.application.getStoreUrl();
	}

	/**
	 * Runs an action from the native side or the game's own screens. Actions on the member's own
	 * data need a logged-in member; without one the join-member dialog asks first.
	 */
	public final int sendMessage(int type, long id, long value)
	{
		// The native side sends ordinals, so a value outside 0..6 is logged and reported as OK
		// rather than failing.
		ActionId[] actions = ActionId.values();
		if(type < 0 || type >= actions.length)
		{
			log("unknown action " + type);
			return RESULT_OK;
		}

		ActionId action = actions[type];
		// Every action except OPEN_LOGIN needs a login; without one, only the dialog is shown.
		if(action != ActionId.OPEN_LOGIN && !pp().isLoggedIn2())
		{
			activity.showJoinMemberDialog();
			return RESULT_NEED_LOGIN;
		}

		switch(action)
		{
			case OPEN_LOGIN:
				pp().showPlatformMenu(activity);
				break;
			case MY_PROFILE:
				loadMemberInfo();
				break;
			case DASHBOARD:
				pp().showTab(activity, BrareNoMain.TabId.Game);
				break;
			case LEADERBOARD:
				pp().showLeaderboardList(activity);
				break;
			case ACHIEVEMENT:
				pp().showAchievements(activity);
				break;
			case MEMBER_PROFILE:
				// id is the member whose profile is shown.
				pp().showMemberProfile(activity, id);
				break;
			case RANKING:
				// For RANKING, id is the board serial and value the range.
				loadRanking(id, value);
				break;
		}
		return RESULT_OK;
	}

	/** The member's game data for the native side. */
	public final void loadMemberInfo()
	{
		// No onError is overridden, so a failed request starts no key-list sync. A missing
		// achievement summary sends 0.
		pp().requestMemberAppInfo(new ApiCallbackAdapter<MemberAppInfo>()
		{
			@Override
			public void onSuccess(MemberAppInfo info)
			{
				memberInfoLoaded = true;
				// The member's experience on the platform is the achievement points earned.
				Natives.NativePPsetMemberAppInfo(info.getAchvSummary() == null ? 0 : info.getAchvSummary().getEarnedPoint());

				// With the member known, the cloud data is synced: the native side lists its keys.
				pendingKeys.clear();
				Natives.NativeGetKeylist();
			}
		});
	}

	/** The ranking of a board around the member, range places above and below. */
	private void loadRanking(long boardSrl, long range)
	{
		LeaderboardParam param = new LeaderboardParam();
		param.setBoardSrl(boardSrl);
		pp().requestRankerList(param, range, new ApiCallbackAdapter<List<Ranker>>()
		{
			@Override
			public void onSuccess(List<Ranker> rankers)
			{
				// Copies each ranker into the flat RankingInfo the native side reads; the ranking
				// is cast to int.
				RankingInfo[] infos = new RankingInfo[rankers.size()];
				for(int i = 0; i < infos.length; i++)
				{
					Ranker r = rankers.get(i);
					infos[i] = new RankingInfo();
					infos[i].rank = (int) r.getRanking();
					infos[i].memberId = r.getMemberId();
					infos[i].nickname = r.getNickname();
					infos[i].score = r.getScore();
				}
				Member me = pp().getLoginMember();
				// Sends the member id (0 without a member), the current time in milliseconds, 0,
				// and the row count.
				Natives.NativePPRankingInfos(me == null ? 0 : me.getMemberId(), System.currentTimeMillis(), 0, infos.length, infos);
			}
		});
	}

	/** Loads the app's banner list, then shows the banner for the position. */
	public final void showPromotionBanner(final String position)
	{
		// The returned list is not read here; showPopup runs only after the request succeeds.
		pp().requestPromotionBanners(new ApiCallbackAdapter<List<AppBanner>>()
		{
			@Override
			public void onSuccess(List<AppBanner> banners)
			{
				pp().showPopup(position, activity);
			}
		});
	}

	private void share(SnsService service, String text)
	{
		SnsBundle bundle = new SnsBundle();
		bundle.setMessage(text);
		pp().connectSns(activity, service, bundle, -1);
	}

	public final void shareFacebook(String text)
	{
		share(SnsService.FB, text);
	}

	public final void shareTwitter(String text)
	{
		share(SnsService.TWT, text);
	}

	// ---------------------------------------------------------------- cloud storage

	/** A stored value for the native side, by slot index. */
	public final void getStorage(final short index, long memberNo, final String key)
	{
		// index plays no part in the request; it is handed back to the native side with the value.
		pp().requestStorage(Storage.StorageType.PRIVATE, memberNo, key, new ApiCallbackAdapter<Storage>()
		{
			@Override
			public void onSuccess(Storage storage)
			{
				Natives.NativePPLoadStorage(key, storage.getValue(), index);
			}

			@Override
			public void onError(Throwable t)
			{
				// String.valueOf renders the throwable's text for the native side.
				Natives.NativePPFailedGetStorageAction(String.valueOf(t));
			}
		});
	}

	public final void setStorage(final short index, final String key, String data)
	{
		// index comes back to the native side only on failure.
		pp().setStorage(Storage.StorageType.PRIVATE, key, data, new ApiCallbackAdapter<Boolean>()
		{
			@Override
			public void onSuccess(Boolean saved)
			{
				Natives.NativePPSucessStorageAction(key);
			}

			@Override
			public void onError(Throwable t)
			{
				Natives.NativePPFailedSetStorageAction(String.valueOf(t), key, index);
			}
		});
	}

	/**
	 * Saves one item, then the key list under the group key, and tells the native side when both
	 * are stored.
	 */
	public final void saveStorageItem(final String key, final String keyList, final String groupKey, String data)
	{
		pp().setStorage(Storage.StorageType.PRIVATE, key, data, new ApiCallbackAdapter<Boolean>()
		{
			@Override
			public void onSuccess(Boolean saved)
			{
				// The key list is written only after the item is stored, so a failed item leaves
				// the list unchanged.
				pp().setStorage(Storage.StorageType.PRIVATE, groupKey, keyList, new ApiCallbackAdapter<Boolean>()
				{
					@Override
					public void onSuccess(Boolean saved)
					{
						Natives.NativeSetEndIngameOutSavingEnd();
					}

					@Override
					public void onError(Throwable t)
					{
						// Both failures report slot 0, since this path has no index.
						Natives.NativePPFailedSetStorageAction(String.valueOf(t), groupKey, 0);
					}
				});
			}

			@Override
			public void onError(Throwable t)
			{
				Natives.NativePPFailedSetStorageAction(String.valueOf(t), key, 0);
			}
		});
	}

	/** Fetches a stored document from its URL and hands the body to the native side. */
	public final void downloadStorageItem(final String url)
	{
		// Network I/O runs on its own thread, and both outcomes are posted through the handler, so
		// Natives is called on the handler's thread.
		new Thread("storage-download")
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// 30 seconds for connecting and for each read.
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					// Any status other than 200 becomes an IOException, so it takes the failure
					// path.
					if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + conn.getResponseCode());

					InputStream is = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while((n = is.read(buffer)) != -1)
						out.write(buffer, 0, n);
					is.close();
					// The body is decoded as UTF-8, whatever charset the server declares.
					final String body = out.toString("UTF-8");
					handler.post(new Runnable()
					{
						public void run()
						{
							Natives.NativePPSucessStorageAction(body);
						}
					});
				}
				catch(final IOException e)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							Natives.NativePPFailedPTDownload(String.valueOf(e));
						}
					});
				}
			}
		}.start();
	}

	/** A stored document, a JSON object of key and value, loaded into the native side item by item. */
	public final void parseStorageResponse(String data)
	{
		try
		{
			// For example, {"a":"1","b":"2"} loads each key with an index counting from 0 in
			// keys() order, then calls NativeLoadAll.
			JSONObject doc = new JSONObject(data);
			int index = 0;
			for(Iterator<String> keys = doc.keys(); keys.hasNext(); index++)
			{
				String key = keys.next();
				Natives.NativePPLoadStorage(key, doc.getString(key), index);
			}
			Natives.NativeLoadAll();
		}
		catch(JSONException e)
		{
			// Items sent before the parse error stay loaded on the native side, and NativeLoadAll
			// is not called.
			Natives.NativePPFailedPTDownload(String.valueOf(e));
		}
	}

	/** The native side lists its local keys through SetKeylist, then EndKeylist. */
	public final void addPendingKey(String key)
	{
		pendingKeys.add(key);
	}

	/**
	 * Compares the server's keys with the local ones. A key the device does not have means the
	 * server holds other data, and the player chooses which to keep.
	 */
	public final void endKeyList()
	{
		pp().requestStorageKeys(Storage.StorageType.PRIVATE, new ApiCallbackAdapter<List<String>>()
		{
			@Override
			public void onSuccess(List<String> keys)
			{
				// Kept for syncLoadedKeys in case the player takes the server's data.
				loadedKeys.clear();
				loadedKeys.addAll(keys);
				for(String key : keys)
				{
					if(!Natives.NativePPIsKey(key))
					{
						// The first unknown key is enough: the rest are not checked, and syncing
						// waits for the player's choice.
						Natives.NativeShowChangeDataPopup();
						return;
					}
				}
				// Every server key exists on the device, so the device's data is kept without
				// asking.
				syncPendingKeys();
			}

			@Override
			public void onError(Throwable t)
			{
				Natives.NativePPFailedGetStorageAction(String.valueOf(t));
			}
		});
	}

	/** The player keeps the device's data: the key lists are done with. */
	public final void syncPendingKeys()
	{
		pendingKeys.clear();
		loadedKeys.clear();
		Natives.NativeSetEndIngameOutSavingEnd();
	}

	/** The player takes the server's data: the local data is cleared and each stored item loaded. */
	public final void syncLoadedKeys()
	{
		// Local data is cleared before any request, so afterwards the device holds only what
		// arrives.
		Natives.NativeClearMyData();
		pendingKeys.clear();
		final int count = loadedKeys.size();
		// A one-element array serves as a counter the callbacks can change; for example, with 3
		// keys, NativeLoadAll runs after the third success.
		final int[] done = { 0 };
		Member me = pp().getLoginMember();
		for(int i = 0; i < count; i++)
		{
			final String key = loadedKeys.get(i);
			// A key's position in loadedKeys becomes its slot index.
			final short index = (short) i;
			pp().requestStorage(Storage.StorageType.PRIVATE, me.getMemberId(), key, new ApiCallbackAdapter<Storage>()
			{
				@Override
				public void onSuccess(Storage storage)
				{
					Natives.NativePPLoadStorage(key, storage.getValue(), index);
					if(++done[0] == count)
						Natives.NativeLoadAll();
				}

				@Override
				public void onError(Throwable t)
				{
					Natives.NativePPFailedGetStorageAction(String.valueOf(t));
				}
			});
		}
		// Safe to clear at once, since each callback holds its own key and index.
		loadedKeys.clear();
	}

	// ---------------------------------------------------------------- purchases

	/**
	 * Buys by the game's product key, in the store's purchase of the product's in-app id. A purchase
	 * needs a registered member: otherwise it waits for the login, which the join-member dialog offers.
	 */
	public final void buyItem(String productKey)
	{
		// Anonymous members count as not registered.
		Member me = pp().isLoggedIn2() ? pp().getLoginMember() : null;
		if(me == null || me.getAnonymousYn() == YN.Y)
		{
			// Only one deferred product is kept; a later attempt replaces it.
			deferredProduct = productKey;
			loginPending = true;
			activity.showJoinMemberDialog();
			return;
		}

		// Until loadProductPrices succeeds, the map is empty and every key fails here.
		AppProduct product = products.get(productKey);
		if(product == null)
		{
			Natives.NativePPPurchaseFail();
			return;
		}
		// The purchase opens through showWebPage with the store product id.
		pp().showWebPage(activity, product.getStoreProductId());
	}

	public final void retryDeferredPurchase()
	{
		// The flag and the product are cleared first, so a buyItem that has to defer again stores
		// the product anew.
		loginPending = false;
		String productKey = deferredProduct;
		deferredProduct = null;
		if(productKey != null)
			buyItem(productKey);
	}

	/** Restores the items bought before; each lasting one is registered again on the native side. */
	public final void refreshPurchases()
	{
		// The restore and the log request start together; the native side is told only from the
		// logs.
		pp().restoreCompletedPurchases();
		pp().requestPurchaseLogsByLife(ProductLifeType.NONCONSUMABLE, new ApiCallbackAdapter<List<PurchaseResultLog>>()
		{
			@Override
			public void onSuccess(List<PurchaseResultLog> logs)
			{
				for(PurchaseResultLog log : logs)
				{
					// The store id is expanded the same way loadProductPrices builds its keys, so
					// both name a product alike.
					if(log.getProduct() != null)
						Natives.NativePPdidRegisterOfInventory(getFullProductId(log.getProduct().getStoreProductId()));
				}
			}
		});
	}

	/**
	 * The products and their prices for the native side, once per login (the login time tells
	 * logins apart).
	 */
	public final void loadProductPrices(long loginTime)
	{
		// For example, a second call with the same login time returns at once. The guard is set
		// before the request, so a failed request is not retried for that login.
		if(pricesLoadedAt == loginTime)
			return;
		pricesLoadedAt = loginTime;

		pp().requestAppProducts(new ApiCallbackAdapter<List<AppProduct>>()
		{
			@Override
			public void onSuccess(List<AppProduct> result)
			{
				products.clear();
				for(AppProduct p : result)
				{
					String key = getFullProductId(p.getStoreProductId());
					products.put(key, p);
					Natives.NativePPAddProduct(p.getProductId(), key, p.getProductName(), 1);
					// getPriceVat must parse as a float; otherwise parseFloat throws
					// NumberFormatException in this callback.
					Natives.NativePPRegiPrice(key, p.getProductName(), Float.parseFloat(p.getPriceVat()));
				}
			}
		});
	}

	/** The store's in-app id under the package, as the game names its products. */
	public final String getFullProductId(String storeInAppId)
	{
		String prefix = MainActivity.application.getPackageName() + ".";
		// For example, with package com.example.game, "gem100" becomes "com.example.game.gem100";
		// an id that already starts with the prefix is returned as is.
		return storeInAppId.startsWith(prefix) ? storeInAppId : prefix + storeInAppId;
	}
}
