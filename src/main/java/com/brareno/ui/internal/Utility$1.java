/*
 * Callback for a composite request that verifies a store payment and fetches the bought product.
 * On success it does three things in order. It clears the pending record for its transaction id.
 * It reads the product from the result entry whose key matches the product type and tells the
 * delegate the payment was verified. It then restarts the pending-transaction walk so the next
 * stored record is sent. Errors are passed on and logged, and the stored record is kept.
 */
package com.brareno.ui.internal;

import android.content.Context;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.ui.PPImpl;

import java.util.Map;

class Utility$1 extends ApiCallbackAdapter
{

	/**
	 * The wrapped callback is fixed to null and flag to true, so every success reaches
	 * onPaymentVerified.
	 */
	Utility$1(Context context, String tid, ProductBase.ProductType productType)
	{
		callback = null;
		this.context = context;
		this.tId = tid;
		this.productT = productType;
		this.flag = true;

	}

	private void handleCompositeSuccess(Map<String, CompositeRespItem> result)
	{
		super.onSuccess(result);
		Utility.finishPayment(context, tId);
		if (ProductBase.ProductType.APP == productT)
		{
			AppProduct appProduct = (AppProduct)((CompositeRespItem)((Map) (result)).get("appproductinfo")).getResultObject();
			if (callback != null)
				callback.onSuccess(appProduct);
			if (flag)
				PPImpl.getInstance().getDelegate().onPaymentVerified();
		}
		else
		{
			VaProduct vaproduct = (VaProduct)((CompositeRespItem)((Map) (result)).get("vaproductinfo")).getResultObject();
			if (callback != null)
				callback.onSuccess(vaproduct);
			if (flag)
				PPImpl.getInstance().getDelegate().onPaymentVerified();
		}
		Utility.retryPendingTransactions(PPImpl.getInstance().getLoginMember());
	}

	public void onError(Throwable error)
	{
		super.onError(error);
		if (callback != null)
			callback.onError(error);
		Utility.Log.errorWithThrowable("pplus", "error while do sendRegisterTStoreItem .. ", error);
	}

	public void onSuccess(Object obj)
	{
		Map result = (Map)obj;
		super.onSuccess(result);
		// The record is removed before retryPendingTransactions runs below, because that retry
		// re-reads the stored records and would otherwise send this same transaction again.
		Utility.finishPayment(context, tId);
		if (ProductBase.ProductType.APP == productT)
		{
			// The key must match the CompositeReqItem key used when the request was built:
			// appproductinfo for APP, vaproductinfo otherwise. A missing entry throws
			// NullPointerException.
			AppProduct appProduct = (AppProduct)((CompositeRespItem)((Map) (result)).get("appproductinfo")).getResultObject();
			if (callback != null)
				callback.onSuccess(appProduct);
			if (flag)
				PPImpl.getInstance().getDelegate().onPaymentVerified();
		}
		else
		{
			VaProduct vaproduct = (VaProduct)((CompositeRespItem)((Map) (result)).get("vaproductinfo")).getResultObject();
			if (callback != null)
				callback.onSuccess(vaproduct);
			if (flag)
				PPImpl.getInstance().getDelegate().onPaymentVerified();
		}
		Utility.retryPendingTransactions(PPImpl.getInstance().getLoginMember());
	}

	final private ApiCallbackAdapter callback;
	final private Context context;
	final private String tId;
	final private ProductBase.ProductType productT;
	final private boolean flag;
}
