/*
 * Binds product rows for a market list and appends one extra "more" row while a next-page
 * parameter is set. getCount adds that row, getItem returns null for it, and bindItem uses the
 * null to choose the row kind. A product with a banner address shows a banner image; otherwise it
 * shows a detail layout with icon, NEW and PREMIUM marks, name, rating and two text lines built by
 * buildCountAndDate and buildProviderLine. Tapping the more row forwards to the fragment the
 * adapter holds. notifyDataSetChanged calls the onSearch hook before refreshing when a title is
 * set and rows exist.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Every position at or past the base count, which is the number of products, is treated as the
 * more row.
 */
public class ProductAdapter extends MarketItemAdapter<ProductDetail> {
    /**
     * Asked for the next page when the "more" row is tapped.
     */
    public interface OnShowMoreListener {
        void onShowMore();
    }

    /** Parameter of the next page; while it is set, a "more" row follows the products. */
    public String nextPageParm;

    public ProductAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Example: 20 products and a non-empty nextPageParm give 21 rows, and position 20 is the
        // more row. An empty or null parameter hides it.
        return TextUtils.isEmpty(nextPageParm) ? count : count + 1;
    }

    /**
     * Uses super.getCount rather than getCount, so the extra row maps to null instead of reaching
     * past the product list.
     */
    @Override
    public ProductDetail getItem(int position) {
        // the "more" row has no product
        return position < super.getCount() ? super.getItem(position) : null;
    }

    /**
     * Called before the rows are refreshed while a title is set; nothing by default.
     */
    protected void onSearch(String query) {
    }

    @Override
    protected void bindItem(int position, View convertView, final ItemViewHolder holder) {
        Context context = getContext2();

        ProductDetail item = getItem(position);
        // A null item, which is what getItem returns for the more row, selects the more button
        // instead of product views.
        if ( item != null ) {
            String productBanner = item==null ? null : item.getProductBanner();
            if ( !TextUtils.isEmpty(productBanner) ) {
                holder.showBanner();
                // The view is held weakly so a pending image load does not keep a detached view
                // alive. Each callback checks for null before touching it.
                final WeakReference<UniversalImageView> viewRef = new WeakReference<>(holder.banner.image);
                ImageLoader.SimpleLoadListener loadListener = new ImageLoader.SimpleLoadListener() {
                    @Override
                    public void onLoadingDuplicated(CacheStore.ImageSourceType source, CacheStore.ImageKey key) {
                        UniversalImageView image = viewRef.get();
                        if ( image != null ) {
                            image.resizeDrawable(true);
                        }
                    }

                    @Override
                    public void onLoadingComplete(CacheStore.ImageSourceType source, CacheStore.ImageKey key) {
                        // The banner image view is cast to FitImageView, so it must be one or this
                        // callback throws.
                        FitImageView v = (FitImageView) viewRef.get();
                        if ( v != null ) {
                            int w = v.getWidth();
                            int h = v.getHeight();
                            // The bitmap size is looked up by source and key. If it is unknown,
                            // the view is only refreshed and its size is left alone.
                            Dimension bmp = com.quatefen.sdk_common.image.ImageLoader.getInstance().getSize(source, key);
                            if (AppBuildConfig.debugEnabled) {
                                Log.d("Market", String.format("ProductAdapter : w=%d, h=%d, bmp=%s", w, h, bmp));
                            }
                            if (bmp == null) {
                                v.refreshImage();
                            } else {
                                // Example in WIDTH mode: a view width of 360 and a 720x240 bitmap
                                // give a factor of 0.5 and a height of 120. The layout params
                                // change, and the image refreshes, only when the height differs,
                                // so a repeated load of the same size causes no new layout.
                                if ( UniversalImageView.ScaleMode.WIDTH.equals(v.getAdjust()) ) {
                                    // Keep the aspect ratio for the current width.
                                    float factor = (float) w / bmp.width();
                                    int hAlt = Math.round(bmp.height() * factor);
                                    ViewGroup.LayoutParams params = v.getLayoutParams();
                                    if (params.height != hAlt) {
                                        params.height = hAlt;
                                        v.setLayoutParams(params);
                                        v.refreshImage();
                                    }
                                } else if ( UniversalImageView.ScaleMode.HEIGHT.equals(v.getAdjust()) ) {
                                    // Keep the aspect ratio for the current height.
                                    float factor = (float) h / bmp.height();
                                    int wAlt = Math.round(bmp.width() * factor);
                                    ViewGroup.LayoutParams params = v.getLayoutParams();
                                    if (params.width != wAlt) {
                                        params.width = wAlt;
                                        v.setLayoutParams(params);
                                        v.refreshImage();
                                    }
                                }
                            }
                        }
                    }
                };
                holder.banner.image.setTag(R.id.vtag_listener, loadListener);
                holder.banner.image.setImageURI(Uri.parse(productBanner), loadListener);

            } else {
                // Each detail view below is either filled or cleared and hidden, because holders
                // are reused across rows and values from an earlier product would otherwise stay
                // visible.
                holder.showDetail();
                ItemViewHolder.DetailViews detail = holder.detail;

                // アイコン
                if ( item != null && !TextUtils.isEmpty(item.getProductIcon()) ) {
                    detail.icon.setImageURI(Uri.parse(item.getProductIcon()));
                    detail.icon.setVisibility(View.VISIBLE);
                } else {
                    detail.icon.clearImage();
                    detail.icon.setVisibility(View.GONE);
                }

                // NEW
                if ( item != null && item.isNew() ) {
                    detail.leftIcon.setImageResource(R.drawable.ic_market_new);
                    detail.leftIcon.setVisibility(View.VISIBLE);
                } else {
                    detail.leftIcon.clearImage();
                    detail.leftIcon.setVisibility(View.GONE);
                }

                // PREMIUM
                if ( item != null && item.isPremium() ) {
                    detail.rightIcon.setImageResource(R.drawable.ic_market_premium);
                    detail.rightIcon.setVisibility(View.VISIBLE);
                } else {
                    detail.rightIcon.clearImage();
                    detail.rightIcon.setVisibility(View.GONE);
                }

                // タイトル
                if ( item != null && !TextUtils.isEmpty(item.getProductName()) ) {
                    detail.title.setText(item.getProductName());
                } else {
                    detail.title.setText("");
                }

                // 評価
                if ( item != null && item.getRating() != null ) {
                    detail.rating.setRating(item.getRating());
                    detail.rating.setVisibility(View.VISIBLE);
                } else {
                    // The rating is only hidden, not reset, so an old value stays on the invisible
                    // bar.
                    detail.rating.setVisibility(View.GONE);
                }

                if ( item == null ) {
                    detail.message1.setText("");
                    detail.message1.setVisibility(View.GONE);
                    detail.message2.setText("");
                    detail.message2.setVisibility(View.GONE);
                } else {
                    // カウント＆更新日
                    String countAndDate = buildCountAndDate(context, item);
                    // サービス＆プレミアム
                    String providerLine = buildProviderLine(context, item);

                    detail.message1.setText(countAndDate);
                    detail.message1.setVisibility(TextUtils.isEmpty(countAndDate)?View.GONE:View.VISIBLE);

                    detail.message2.setText(providerLine);
                    detail.message2.setVisibility(TextUtils.isEmpty(providerLine)?View.GONE:View.VISIBLE);
                }
            }

        } else {
            // もっと見るボタン
            holder.showMore();
            holder.more.button.setOnClickListener(new View.OnClickListener() {
                // The fragment is captured weakly when the row is bound. If it is gone by the time
                // of the tap, the tap does nothing.
                final WeakReference<Fragment> fragmentRef = new WeakReference<>(fragment);
                @Override
                public void onClick(View v) {
                    Fragment fragment = fragmentRef.get();
                    // A fragment that implements OnCancelListener gets onCancel instead of
                    // onShowMore, even if it implements both.
                    if ( fragment instanceof MarketListeners.OnCancelListener) {
                        ((MarketListeners.OnCancelListener) fragment).onCancel();
                    } else if ( fragment instanceof OnShowMoreListener ) {
                        ((OnShowMoreListener) fragment).onShowMore();
                    }
                }
            });
        }
    }

    /**
     * A non-empty calendar id selects the calendar product branch in both line builders; a null
     * item or an empty id selects the other branch.
     */
    private static boolean hasCalendarId(ProductDetail item) {
        if ( item == null ) {
            return false;
        } else {
            return !TextUtils.isEmpty(item.getCalendarId());
        }
    }

    /**
     * Returns null for a null or non-item-info product. Otherwise it returns the count formatted
     * for the default locale followed by the people label, and calendar products also get the
     * update label and the full date. Example: a count of 1234 in an English locale gives "1,234"
     * then a space and the people string.
     */
    public static String buildCountAndDate(Context context, ProductDetail item) {
        if ( item == null || !item.isItemInfo() ) {
            return null;
        }

        String line;
        if ( hasCalendarId(item) ) {
            // ＵＧＣ商品：カレンダー

            // カウント
            line = NumberFormat.getNumberInstance().format(item.getCount()) + " " + context.getString(R.string.people);

            // 更新日
            String updateDate = null;
            if ( !TextUtils.isEmpty(item.getProductDate()) ) {
                // The product date is read as epoch milliseconds in text form. A non-numeric value
                // makes Long.valueOf throw NumberFormatException here.
                Date date = new Date(Long.valueOf(item.getProductDate()));
                updateDate = context.getString(R.string.update) + " " + QuatefenDateUtils.formatFullDate(context, date);
            }

            if ( updateDate != null ) {
                line = line + " " + updateDate;
            }

        } else {
            // 公式コンテンツ
            // カウント
            line = NumberFormat.getNumberInstance().format(item.getCount()) + " " + context.getString(R.string.people);
        }

        return "" + line;
    }

    /**
     * Returns null for a null or non-item-info product. Calendar products get the CID label and
     * value followed by the offer label and provider name; others get only the offer part. An
     * empty value prints as nothing after the colon, so the label always appears.
     */
    public static String buildProviderLine(Context context, ProductDetail item) {
        if ( item == null || !item.isItemInfo() ) {
            return null;
        }

        String line;
        if ( hasCalendarId(item) ) {
            // ＵＧＣ商品：カレンダー
            line = context.getString(R.string.cid)  + " : " + (TextUtils.isEmpty(item.getCID())?"":item.getCID());
            line = line + " " + (context.getString(R.string.offer) + " : " + (TextUtils.isEmpty(item.getProviderName()) ? "" : item.getProviderName()));
        } else {
            line = context.getString(R.string.offer) + " : " + (TextUtils.isEmpty(item.getProviderName()) ? "" : item.getProviderName());
        }

        return "" + line;
    }

    @Override
    public void notifyDataSetChanged() {
        // getCount here includes the more row, so a list with no products but a next page still
        // calls onSearch. onSearch(null) runs before the base refresh.
        if ( !TextUtils.isEmpty(this.title) && getCount() > 0 ) {
            // タイトル更新
            onSearch(null);
        }
        super.notifyDataSetChanged();
    }
}
