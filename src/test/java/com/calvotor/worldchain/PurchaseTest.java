/*
 * Checks MainActivity's purchase flow against BillingStore. Before launch, each test binds a store
 * that sells gem_100 and gem_500. It waits for the billing connection, then reads results through
 * the activity's getters and the Unity messages recorded in UnityPlayer.sent. Purchases stay
 * unpaid unless buyPaid tells the store to pay the next one.
 */
package com.calvotor.worldchain;

import static org.junit.Assert.*;

import com.android.vending.billing.BillingStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private BillingStore store;
	private MainActivity activity;

	@Before
	public void launch() {
		// sent is static, so it is emptied to make the indexes below count only this test's
		// messages.
		UnityPlayer.sent.clear();
		Host.installPlayServices();
		store = Host.bindStore();
		store.addProduct("gem_100", "$0.99", "100 Gems (WorldChain)", "A pouch of gems");
		store.addProduct("gem_500", "$3.99", "500 Gems", "A chest of gems");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void install() {
		activity.InstallPurchase();
		assertTrue(activity.IsInitialize());
		// IsInitialize is expected to be true from the call until the connection is ready.
		assertTrue(Host.idleUntil(() -> !activity.IsInitialize()));
	}

	private String buyPaid(String productId) {
		store.payNextPurchase();
		activity.BuyProduct(productId);
		Host.answerPurchaseScreen(activity, store);
		return activity.GetPurchasedTransaction();
	}

	@Test
	public void ownedPurchasesAreRestoredOnConnect() throws Exception {
		store.payNextPurchase();
		// The purchase is made on the store directly, before InstallPurchase, so the activity can
		// learn of it only through getPurchases when it connects.
		store.getBuyIntent(3, activity.getPackageName(), "gem_500", "inapp", "");
		store.answerPurchaseScreen();
		install();
		assertEquals(1, activity.GetPurchaseItemNum());
	}

	@Test
	public void productInfo() {
		activity.InstallPurchase();
		activity.AddProductsIdentifier("Gem_100");
		activity.RequestProductsInfo();
		// Asked before the connection is ready, the request is expected to be marked invalid at
		// once.
		assertTrue(activity.IsProductsRequestInvalid());

		Host.idleUntil(() -> !activity.IsInitialize());
		activity.AddProductsIdentifier("GEM_500");
		activity.RequestProductsInfo();
		assertTrue(Host.idleUntil(activity::IsProductsRequestCompleted));
		assertEquals("$0.99", activity.GetProductInfoPrice("gem_100"));
		// Ids are expected to match whatever their case. The store's title "100 Gems (WorldChain)"
		// should come back with the parenthesised part cut, leaving the trailing space.
		assertEquals("100 Gems ", activity.GetProductInfoTitle("GEM_100"));
		assertEquals("500 Gems", activity.GetProductInfoTitle("Gem_500"));
		assertEquals("A chest of gems", activity.GetProductInfoContent("gem_500"));

		activity.ClearProductsIdentifier();
		// Clearing the identifiers is expected to drop the fetched info as well.
		assertNull(activity.GetProductInfoPrice("gem_100"));
	}

	@Test
	public void anUnpaidPurchaseIsCancelledAndAPaidOneIsPurchased() {
		install();
		activity.BuyProduct("Gem_100");
		Host.answerPurchaseScreen(activity, store);
		assertEquals("GlobalObject.purchaseUpdatedTransactions(TransactionCancelled)", UnityPlayer.sent.get(0));
		assertNull(activity.GetPurchasedTransaction());

		String transaction = buyPaid("Gem_100");
		assertEquals("GlobalObject.purchaseUpdatedTransactions(TransactionPurchased)", UnityPlayer.sent.get(1));
		assertNotNull(transaction);
		// The transaction id is expected to be the purchase's orderId, so the receipt holds it.
		// The product id comes back in the store's lower case.
		assertTrue(activity.GetTransactionReceipt(transaction).contains("\"orderId\":\"" + transaction + "\""));
		assertFalse(activity.GetTransactionSignature(transaction).isEmpty());
		assertEquals("gem_100", activity.GetProductIdentifier(transaction));
		assertEquals(1, activity.GetPurchaseItemNum());
	}

	@Test
	public void commitThenFinishConsumesThePurchase() {
		install();
		String first = buyPaid("gem_100");
		String second = buyPaid("gem_500");
		UnityPlayer.sent.clear();
		// Both purchases are expected to be committed, with one purchaseCommitTransaction message
		// each, in purchase order.
		assertEquals(2, activity.ExecTransactionCommit());
		assertEquals("[GlobalObject.purchaseCommitTransaction(" + first + "), GlobalObject.purchaseCommitTransaction("
				+ second + ")]", UnityPlayer.sent.toString());

		activity.FinishTransaction(first);
		String finished = "GlobalObject.purchaseFinishCommit(" + first + ")";
		// Consuming completes asynchronously; the finish message marks it done.
		assertTrue(Host.idleUntil(() -> UnityPlayer.sent.contains(finished)));
		assertEquals(1, activity.GetPurchaseItemNum());
		assertNull(activity.GetTransactionReceipt(first));
		// Buying gem_100 again gives no error because the store no longer owns it; while it was
		// owned, the store would answer RESULT_ITEM_ALREADY_OWNED.
		activity.BuyProduct("gem_100");
		assertFalse(activity.isIAPError());
	}

	@Test
	public void anErrorAnswerSetsTheErrorStateUntilCleared() {
		install();
		// The store has no gem_999, so getBuyIntent answers RESULT_ITEM_UNAVAILABLE, which is the
		// 4 expected as the response code.
		activity.BuyProduct("gem_999");
		assertTrue(activity.isIAPError());
		assertEquals(100000 + 100 + 1, activity.getIAPErrorCode());
		assertEquals(4, activity.getIAPErrorCodeResponse());
		assertEquals(1, activity.getIAPErrorTotal());
		assertTrue(UnityPlayer.sent.contains("GlobalObject.purchaseUpdatedTransactions(TransactionCancelled)"));

		activity.clearIAPError();
		assertFalse(activity.isIAPError());
		assertEquals(0, activity.getIAPErrorTotal());
	}
}
