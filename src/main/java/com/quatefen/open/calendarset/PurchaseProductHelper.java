/*
 * Static helpers for the purchased-product table and its icon table. Reads go through a DAO from
 * DaoManager, and writes are batches applied to the content resolver under
 * InternalContract.AUTHORITY. Each query opens an EntityCursor and closes it in finally, then
 * returns one entity, a list or an ID set. savePurchaseProduct first looks up the row by product
 * ID to decide between insert and update. updateProductCache later writes only the cache columns
 * of rows matched by product ID.
 */
package com.quatefen.open.calendarset;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.ProductIcon;
import com.quatefen.open.db.InternalContract.PurchaseProduct;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 購入済み商品用のヘルパクラス.
 *
 */
public class PurchaseProductHelper {
	private static final String emptyString = "";
	private PurchaseProductHelper(){
	}

	/**
	 * 購入済みのカレンダーセットIDを指定し、DBから購入済みカレンダーセット情報を取得する。
	 *
	 * @param context
	 * @param productId カレンダーセットID
	 * @return 該当する購入済み商品情報
	 */
	public static PurchaseProduct findPurchaseProduct(Context context, String productId) {
		EntityCursor<PurchaseProduct> cursor = null;
		try {
			@SuppressWarnings({ "unchecked", "cast" })
			PurchaseProductDao dao = (PurchaseProductDao) DaoManager.getDao(PurchaseProduct.class);
			// Only the first matching row is returned, so if product_id appears more than once the
			// other rows are ignored.
			cursor = dao.query(context, dao.getContentUri(), "product_id=?", new String[]{productId}, null);
			if(cursor != null && cursor.moveToNext()) {
				return cursor.getEntity();
			}
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * インストール済みのカレンダーセットをリスト形式で返す。
	 *
	 * @param context
	 * @return インストール済みカレンダーセットの取得リスト
	 */
	public static List<PurchaseProduct> getAllPurchaseProducts(Context context) {
		List<PurchaseProduct> list = new ArrayList<PurchaseProduct>();
		EntityCursor<PurchaseProduct> cursor = null;
		try {
			@SuppressWarnings({ "unchecked", "cast" })
			PurchaseProductDao dao = (PurchaseProductDao) DaoManager.getDao(PurchaseProduct.class);
			// Rows are filtered to a content_type equal to the PREMIUM content type value, so rows
			// of any other content type are left out.
			cursor = dao.query(context, dao.getContentUri(),
					"content_type=?",
					SqlUtils.valuesToStringArray(com.quatefen.sdk_common.market.ProductContentType.PREMIUM.value()), null);
			while(cursor != null && cursor.moveToNext()) {
				list.add(cursor.getEntity());
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 有料カレンダーセットをリスト形式で返す。
	 *
	 * @param context
	 * @return インストール済みカレンダーセットの取得リスト
	 */
	public static List<PurchaseProduct> getPremiumPurchaseProducts(Context context) {
		List<PurchaseProduct> list = new ArrayList<PurchaseProduct>();
		EntityCursor<PurchaseProduct> cursor = null;
		try {
			@SuppressWarnings({ "unchecked", "cast" })
			PurchaseProductDao dao = (PurchaseProductDao) DaoManager.getDao(PurchaseProduct.class);
			// Selects rows whose premium column differs from false as converted by SqlUtils,
			// whatever their content type.
			cursor = dao.query(context, dao.getContentUri(),
					"premium<>?",
					SqlUtils.valuesToStringArray(false), null);
			while(cursor != null && cursor.moveToNext()) {
				list.add(cursor.getEntity());
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 有効なカレンダーセットのIDセットを返す。
	 *
	 * @param context
	 * @return 有効なカレンダーセットのIDセット
	 */
	public static Set<String> getActiveProductIds(Context context) {
		Set<String> productIds = new HashSet<String>();
		EntityCursor<PurchaseProduct> cursor = null;
		try {
			@SuppressWarnings({ "unchecked", "cast" })
			PurchaseProductDao dao = (PurchaseProductDao) DaoManager.getDao(PurchaseProduct.class);
			// updateProductCache writes the autoRenew flag into the deleted column, so whether a
			// row is counted here follows that flag as last cached.
			cursor = dao.query(context, dao.getContentUri(), "deleted =?",
					new String[] {String.valueOf(0)}, null);
			// One entity is reused and overwritten for each row, and only its productId string
			// goes into the set; duplicate IDs collapse into a single entry.
			PurchaseProduct entity = new PurchaseProduct();
			while(cursor != null && cursor.moveToNext()) {
				cursor.writeEntity(entity);
				productIds.add(entity.productId);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return productIds;
	}

	/**
	 * 商品データを保存する。
	 *
	 * @param context
	 * @param dto 商品DTO
	 * @return 保存済み行ID
	 */
	public static Long savePurchaseProduct(Context context, ProductDto dto) {
		PurchaseProduct cur = findPurchaseProduct(context, dto.productId);

		// An existing row means an update in place; no row means an insert.
		Long rowId = (cur == null ? null : cur.rowId);

		BatchBuilder bb = DaoManager.newBatch();
		PurchaseProduct data = new PurchaseProduct();
		data.productId = dto.productId;
		data.productName = dto.calendarId;
		data.contentType = dto.contentType == null ? null : dto.contentType.value();
		data.billingInfo = dto.billingType == null ? null : dto.billingType.value();
		data.premium = dto.premium;
		data.expirationDate = dto.expirationDate;
		data.downloadUrl = dto.saveInfo;
		data.metadata = dto.display == null ? null : dto.display.cid;
		data.title = dto.display == null ? null : dto.display.title;
		data.description = dto.display == null ? null : dto.display.description;
		data.iconUrl = dto.display == null ? null : dto.display.copyright;
		data.thumbnailUrl = dto.display == null ? null : dto.display.price;
		data.price = dto.display == null ? null : dto.display.providerName;
		// A new row gets the same timestamp for downloadTime and modifiedTime, while an update
		// sends downloadTime as null and refreshes only modifiedTime.
		if(rowId == null) {
			data.downloadTime = data.modifiedTime = System.currentTimeMillis();
			bb.addEntity(data);
		} else {
			data.downloadTime = null;
			data.modifiedTime = System.currentTimeMillis();
			bb.addEntityFlagById(data, true, rowId);
		}
		BatchResult res = bb.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
		// For an insert, the new row ID is parsed from the first result URI: a URI ending in /42
		// gives 42. A missing result or URI gives -1, and the method returns null. For an update,
		// success means a non-null first result, and the existing rowId is returned.
		if(rowId == null) {
			Uri uri = res == null ? null : res.getResultUri(0);
			rowId = uri == null ? -1 : ContentUris.parseId(uri);
			if(rowId >= 0) {
				return rowId;
			}
		} else {
			if((res == null ? null : res.getResult(0)) != null) {
				return rowId;
			}
		}
		return null;
	}

	/**
	 * 商品キャッシュを更新する。
	 *
	 * @param context
	 * @param dto 商品DTO
	 */
	public static void updateCacheState(Context context, ProductDto dto) {
		// A null autoRenew is treated as false.
		boolean isAutoRenew = (dto.autoRenew != null ? dto.autoRenew : false);
		updateProductCache(context, dto.productId, dto.contentFile, dto.contentUrl, isAutoRenew, dto.downloadTime);

	}

	/**
	 * 商品用のファイルキャッシュ情報を更新する。
	 *
	 * @param context
	 * @param productId 商品ID
	 * @param cacheFile キャッシュファイル
	 * @param cacheTag HTTP ETag
	 * @param isAutoRenew deletedカラムに保存するフラグ
	 * @param lastWatchDate 最終アクセス日時
	 */
	public static void updateProductCache(Context context, String productId, File cacheFile, String cacheTag, boolean isAutoRenew, long lastWatchDate) {
		BatchBuilder bb = DaoManager.newBatch();
		PurchaseProduct data = new PurchaseProduct();
		// Only the four listed columns are written to every row matching productId, and other
		// columns keep their values.
		data.cacheFile = (cacheFile == null ? null : cacheFile.getAbsolutePath());
		data.etag = cacheTag;
		data.lastRequestTime = lastWatchDate;
		data.deleted = isAutoRenew;
		bb.addEntityColumnsWhere(data, Sets.newHashSet(new String[] {
				"cache_file",
				"etag",
				"deleted",
				"last_request_time"}),
				"product_id=?", new String[] {productId});
		bb.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
	}

	/**
	 * 指定したカレンダーセットIDを削除する。
	 *
	 * @param context
	 * @param productId カレンダーセットID
	 */
	public static void deleteProduct(Context context, String productId) {
		// A null or empty ID returns without touching the database.
		if(TextUtils.isEmpty(productId)) {
			return;
		}
		BatchBuilder bb = DaoManager.newBatch();
		// Every row with this product ID is removed in one batch.
		bb.addClassWhere(PurchaseProduct.class, "product_id=?", new String[] {productId});
		bb.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
	}

	/**
	 * カレンダーセットIDに対するアイコンリストを保存する。<br/>
	 * 既存のアイコンを削除し、ProductIconとしてBatch保存する。
	 *
	 * @param context
	 * @param productId カレンダーセットID
	 * @param items アイコンのパスリスト
	 */
	public static void saveProductIcons(Context context, String productId, List<String> items) {
		BatchBuilder bb = DaoManager.newBatch();
		// Existing icons are deleted first in the same batch, so a null or empty list simply
		// clears the product's icons.
		bb.addClassWhere(ProductIcon.class, "product_id=?", new String[] {productId});
		if(items != null) {
			ProductIcon data = new ProductIcon();
			long cnt = 0;
			for(String item : items) {
				data.productId = productId;
				// Sequence numbers start at 1 and follow list order: three paths get 1, 2 and 3.
				data.sequence = ++cnt;
				data.iconUrl = item;
				bb.addEntity(data);
			}
		}
		// The delete and all inserts are applied together in a single applyBatch call.
		bb.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
	}
}
