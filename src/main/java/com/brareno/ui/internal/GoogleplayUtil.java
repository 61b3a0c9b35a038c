/*
 * Handles Google Play in-app billing follow-up work through IabHelper: consuming a finished
 * purchase, verifying a purchase with the server, and retrying a purchase still held in the
 * inventory. Each public method needs PPCore.getInstance() to be non-null and creates its own
 * IabHelper. Each then chains asynchronous steps: startSetup, then queryInventoryAsync inside the
 * setup callback, then consumeAsync or a server call inside the inventory callback. A failure at
 * any step is logged and ends the chain without calling the caller back; results reach the game
 * only through the PPImpl delegate's notifyPurchaseSuccess, notifyPurchaseFailure or
 * requestGameAuth.
 */
package com.brareno.ui.internal;

import android.content.Intent;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPPurchasePopActivity;
import com.brareno.ui.billing.googleplay.IabHelper;
import com.brareno.ui.billing.googleplay.IabResult;
import com.brareno.ui.billing.googleplay.Inventory;
import com.brareno.ui.billing.googleplay.Purchase;

import java.util.List;

public class GoogleplayUtil {

	/**
	 * Log tags; TAG_FINISH is shared by finishPurchase and constraintConsumeForTest.
	 */
	private static final String TAG_FINISH = "pplus_gg_finish";
	private static final String TAG_VERIFY = "pplus_gg_verify";
	private static final String TAG_RETRY = "pplus_gg_retry";
	
	/**
	 * Consumes the owned purchase whose transaction id equals transactionId, so it no longer
	 * appears in later inventory queries. The method returns at once, and the outcome is only
	 * logged. transactionId must not be null, because equals is called on it for every purchase.
	 */
	public static void finishPurchase(final String transactionId) {
		Utility.Log.debug(TAG_FINISH, "[finishPurchase] : " + transactionId);
		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			Utility.Log.error(TAG_FINISH, "ppCore is null");
			return;
		}

		// The nested callbacks capture this helper, so the inventory query and the consume are
		// issued only after its setup has succeeded.
		final IabHelper helper = new IabHelper(ppCore.getCtx());
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public final void onIabSetupFinished(IabResult startSetupResult) {
				Utility.Log.debug(TAG_FINISH, "startSetup onIabSetupFinished : " + startSetupResult);
				if (!startSetupResult.isSuccess()) {
					// Oh noes, there was a problem.
					Utility.Log.error(TAG_FINISH, "startSetup error : " + startSetupResult);
					return;
				}

				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public final void onQueryInventoryFinished(IabResult queryInventoryResult, final Inventory queryInventoryResultInventory) {
						
						if (!queryInventoryResult.isSuccess()) {
							Utility.Log.error(TAG_FINISH, "queryInventoryAsync error : " + queryInventoryResult);
							return;
						}
						
						Utility.Log.debug(TAG_FINISH, "queryInventoryAsync size : " + queryInventoryResultInventory.getAllPurchases().size());
						boolean isFindPurchaseTransaction = false;
						// Linear scan: the first purchase with a matching transaction id is
						// consumed and the loop stops, so each call starts at most one consume.
						for (Purchase iterator : queryInventoryResultInventory.getAllPurchases()) {
							if (transactionId.equals(iterator.getTransactionId())) {
								helper.consumeAsync(iterator, new IabHelper.OnConsumeFinishedListener() {
									@Override
									public final void onConsumeFinished(IabResult consumeResult) {
										if (!consumeResult.isSuccess()) {
											Utility.Log.debug(TAG_FINISH, "consumeAsync error : "  + consumeResult);
											return;
										}
										Utility.Log.debug(TAG_FINISH, "consumeAsync success. purchase process termination.");
									}
								});
								isFindPurchaseTransaction = true;
								break;
							}
						}
						
						// A missing transaction is only logged; nothing tells the caller.
						if (!isFindPurchaseTransaction) {
							Utility.Log.debug(TAG_FINISH, "queryInventoryAsync not find.");
							return;
						}
					}
				});
			}
		});
	}

	/**
	 * Finds the owned purchase with transactionId and sends its signed data, signature and
	 * gameAuth to the server through registerProductOfGooglePlayMarket. The server reply decides
	 * which delegate call is made: a first result whose getResult() is true gives
	 * notifyPurchaseSuccess, false gives notifyPurchaseFailure with API_ERR_PAY_VERIFY, and an
	 * empty list gives no delegate call at all. This method does not consume the purchase; that is
	 * finishPurchase's job.
	 */
	public static void googleVerify(final String transactionId, final String gameAuth) {
		Utility.Log.debug(TAG_VERIFY, "[googleVerify] : " + transactionId);

		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			Utility.Log.error(TAG_VERIFY, "ppCore is null");
			return;
		}

		final IabHelper helper = new IabHelper(ppCore.getCtx());
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public final void onIabSetupFinished(IabResult startSetupResult) {
				Utility.Log.debug(TAG_VERIFY, "startSetup onIabSetupFinished : " + startSetupResult);
				if (!startSetupResult.isSuccess()) {
					// Oh noes, there was a problem.
					Utility.Log.error(TAG_VERIFY, "startSetup error : " + startSetupResult);
					return;
				}

				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public final void onQueryInventoryFinished(IabResult queryInventoryResult, final Inventory queryInventoryResultInventory) {
						
						if (!queryInventoryResult.isSuccess()) {
							Utility.Log.error(TAG_VERIFY, "queryInventoryAsync error : " + queryInventoryResult);
							return;
						}
						
						Utility.Log.debug(TAG_VERIFY, "queryInventoryAsync size : " + queryInventoryResultInventory.getAllPurchases().size());
						boolean isFindPurchaseTransaction = false;
						for (final Purchase iterator : queryInventoryResultInventory.getAllPurchases()) {
							if (transactionId.equals(iterator.getTransactionId())) {
								PPCore.getInstance().registerProductOfGooglePlayMarket(iterator.getSignedData(), iterator.getSignature(), gameAuth, new ApiCallbackAdapter() {
									@Override
									public void onSuccess(Object obj) {
										@SuppressWarnings("unchecked")
										List<GoogleIAPResult> googleIAPResults = (List<GoogleIAPResult>) obj;
										super.onSuccess(googleIAPResults);
										Utility.Log.debug(TAG_VERIFY, "verify : " + googleIAPResults.toString());
										if (googleIAPResults.size() > 0) {
											// Only the first result is checked; for example, a
											// two-element reply [true, false] is reported as a
											// success.
											if (googleIAPResults.get(0).getResult()) {
												PPImpl.getInstance().getDelegate().notifyPurchaseSuccess(iterator.getInappId(), iterator.getTransactionId(), iterator.getPurchaseTime(), false);
											} else {
												Utility.Log.debug(TAG_VERIFY, "pp verify result error");
												PPImpl.getInstance().getDelegate().notifyPurchaseFailure(iterator.getInappId(), iterator.getPurchaseTime(), new ApiFailException(ErrorCode.API_ERR_PAY_VERIFY, null));
											}
										}
									}
									
									// Applies the same decision as onSuccess to a list that is
									// already typed.
									private void handleResults(List<GoogleIAPResult> googleIAPResults){
										super.onSuccess(googleIAPResults);
										Utility.Log.debug(TAG_VERIFY, "verify : " + googleIAPResults.toString());
										if (googleIAPResults.size() > 0) {
											if (googleIAPResults.get(0).getResult()) {
												PPImpl.getInstance().getDelegate().notifyPurchaseSuccess(iterator.getInappId(), iterator.getTransactionId(), iterator.getPurchaseTime(), false);
											} else {
												Utility.Log.debug(TAG_VERIFY, "pp verify result error");
												PPImpl.getInstance().getDelegate().notifyPurchaseFailure(iterator.getInappId(), iterator.getPurchaseTime(), new ApiFailException(ErrorCode.API_ERR_PAY_VERIFY, null));
											}
										}
									}
									
									@Override
									public void onError(Throwable e) {
										super.onError(e);
										// Timeouts and request failures are treated as retryable:
										// instead of reporting a failure, this starts
										// PPPurchasePopActivity with the signed data, signature,
										// ids, time and game auth needed to send the verification
										// again. Android requires FLAG_ACTIVITY_NEW_TASK when an
										// activity is started from a Context that is not an
										// Activity.
										if (e instanceof TimeoutException || e instanceof RequestFailException) {
											Intent pIntent = new Intent(PPCore.getInstance().getCtx(), PPPurchasePopActivity.class);
											pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											pIntent.putExtra("inapp_signed_data", iterator.getSignedData());
											pIntent.putExtra("inapp_signature", iterator.getSignature());
											pIntent.putExtra("inapp_id", iterator.getInappId());
											pIntent.putExtra("time", iterator.getPurchaseTime());
											pIntent.putExtra("transaction_id",iterator.getTransactionId());
											pIntent.putExtra("GAMEAUTH",gameAuth);
											PPCore.getInstance().getCtx().startActivity(pIntent);
										} else {
											// Any other error goes to the delegate as a purchase
											// failure, carrying the original throwable.
											Utility.Log.debug(TAG_VERIFY, "pp verify error : " + e.toString());
											PPImpl.getInstance().getDelegate().notifyPurchaseFailure(iterator.getInappId(), iterator.getPurchaseTime(), e);
										}
										
									}
								});
								
								isFindPurchaseTransaction = true;
								break;
							}
						}
						
						if (!isFindPurchaseTransaction) {
							Utility.Log.debug(TAG_VERIFY, "queryInventoryAsync not find.");
							return;
						}
					}
				});
			}
		});
	}
	
	/**
	 * Consumes the first purchase in the inventory, whatever its product or transaction id, and
	 * does nothing when the inventory is empty. It logs under TAG_FINISH and reports nothing to
	 * the delegate.
	 */
	public static void constraintConsumeForTest() {
		Utility.Log.debug(TAG_FINISH, "[constraintConsume]");
		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			Utility.Log.error(TAG_FINISH, "ppCore is null");
			return;
		}

		final IabHelper helper = new IabHelper(ppCore.getCtx());
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public final void onIabSetupFinished(IabResult startSetupResult) {
				Utility.Log.debug(TAG_FINISH, "startSetup onIabSetupFinished : " + startSetupResult);
				if (!startSetupResult.isSuccess()) {
					Utility.Log.error(TAG_FINISH, "startSetup error : " + startSetupResult);
					return;
				}

				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public final void onQueryInventoryFinished(IabResult queryInventoryResult, final Inventory queryInventoryResultInventory) {
						
						if (!queryInventoryResult.isSuccess()) {
							Utility.Log.error(TAG_FINISH, "queryInventoryAsync error : " + queryInventoryResult);
							return;
						}
						
						Utility.Log.debug(TAG_FINISH, "queryInventoryAsync size : " + queryInventoryResultInventory.getAllPurchases().size());
						if(queryInventoryResultInventory.getAllPurchases().size() > 0) {
							final Purchase p =  queryInventoryResultInventory.getAllPurchases().get(0);
							Utility.Log.error(TAG_FINISH, "consumeAsync!!!!!!!!!!!!!!!!!!");
							helper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public final void onConsumeFinished(IabResult result) {
									if (!result.isSuccess()) {
										Utility.Log.debug(TAG_FINISH, "consumeAsync error : " + result);
										return;
									}
									Utility.Log.debug(TAG_FINISH, "consumeAsync success.");
								}
							});
						}
					}
				});
			}
		});
	}
	
	/**
	 * Takes the first owned purchase and, once the game has supplied a game auth, sends it to the
	 * server again for verification. Unlike googleVerify, every kind of error goes straight to
	 * notifyPurchaseFailure, with no retry popup, and an empty server reply again causes no
	 * delegate call.
	 */
	public static void retryUnfinishedTransaction() {
		Utility.Log.debug(TAG_RETRY, "[retryUnfinishedTransaction]");
		final PPCore ppCore = PPCore.getInstance();
		if (ppCore == null) {
			Utility.Log.error(TAG_RETRY, "ppCore or ppImpl is null");
			return;
		}

		final IabHelper helper = new IabHelper(ppCore.getCtx());
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public final void onIabSetupFinished(IabResult startSetupResult) {
				Utility.Log.debug(TAG_RETRY, "startSetup onIabSetupFinished : " + startSetupResult);
				if (!startSetupResult.isSuccess()) {
					// Oh noes, there was a problem.
					Utility.Log.error(TAG_RETRY, "startSetup error : " + startSetupResult);
					return;
				}

				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public final void onQueryInventoryFinished(IabResult queryInventoryResult, final Inventory queryInventoryResultInventory) {
						if (!queryInventoryResult.isSuccess()) {
							Utility.Log.error(TAG_RETRY, "queryInventoryAsync error : " + queryInventoryResult);
							return;
						}
						
						final List<Purchase> purchases = queryInventoryResultInventory.getAllPurchases();
						Utility.Log.debug(TAG_RETRY, "Purchase count : " + purchases.size());
						// Only purchases.get(0) is handled per call; nothing here consumes it, so
						// it and any other owned purchases stay in the inventory.
						if (!purchases.isEmpty()) {
							final Purchase purchase = purchases.get(0);
							final PPImpl.OnGameAuthSetListener gameAuthSetListener = new PPImpl.OnGameAuthSetListener() {			
								@Override
								public final void onGameAuthSet(String gameAuth) {
									// This call runs only after the game answers requestGameAuth,
									// so the verification happens asynchronously after
									// retryUnfinishedTransaction has returned.
									PPCore.getInstance().registerProductOfGooglePlayMarket(purchase.getSignedData(), purchase.getSignature(), null, new ApiCallbackAdapter() {
										@Override
										public void onSuccess(Object obj) {
											@SuppressWarnings("unchecked")
											List<GoogleIAPResult> googleIAPResults = (List<GoogleIAPResult>) obj;
											super.onSuccess(googleIAPResults);
											if (googleIAPResults.size() > 0) {
												if (googleIAPResults.get(0).getResult()) {
													PPImpl.getInstance().getDelegate().notifyPurchaseSuccess(purchase.getInappId(), purchase.getTransactionId(), purchase.getPurchaseTime(), false);
												} else {
													Utility.Log.debug(TAG_RETRY, "pp verify result error");
													PPImpl.getInstance().getDelegate().notifyPurchaseFailure(purchase.getInappId(), purchase.getPurchaseTime(), new ApiFailException(ErrorCode.API_ERR_PAY_VERIFY, null));
												}
											}
										}
										
										private void handleResults(List<GoogleIAPResult> googleIAPResults) {
											super.onSuccess(googleIAPResults);
											if (googleIAPResults.size() > 0) {
												if (googleIAPResults.get(0).getResult()) {
													PPImpl.getInstance().getDelegate().notifyPurchaseSuccess(purchase.getInappId(), purchase.getTransactionId(), purchase.getPurchaseTime(), false);
												} else {
													Utility.Log.debug(TAG_RETRY, "pp verify result error");
													PPImpl.getInstance().getDelegate().notifyPurchaseFailure(purchase.getInappId(), purchase.getPurchaseTime(), new ApiFailException(ErrorCode.API_ERR_PAY_VERIFY, null));
												}
											}
										}

										// Unlike in googleVerify, timeouts and request failures
										// are reported as failures too.
										@Override
										public void onError(Throwable e) {
											super.onError(e);
											Utility.Log.debug(TAG_RETRY, "pp verify error " + e.toString());
											PPImpl.getInstance().getDelegate().notifyPurchaseFailure(purchase.getInappId(), purchase.getPurchaseTime(), e);
										}
									});
									
								}
							};
							((PPImpl) PPImpl.getInstance()).setAuthSetListener(gameAuthSetListener);
							PPDelegate ppDelegate = PPImpl.getInstance().getDelegate();
							purchase.getInappId();
							// The auth listener must be registered on PPImpl before this request,
							// because onGameAuthSet is where the server verification starts;
							// reversing the order could let a quick answer arrive with no listener
							// in place.
							ppDelegate.requestGameAuth(purchase.getTransactionId());
						}
					}
				});
			}
		});
	}
}
