package com.quamelia.shakeflashlighttorce;

/**
 * Holds one int ID per view that the shop looks up, each the R.id of its view.
 */
public final class IdResources {
  public static final int title_progress = R.id.title_progress;
  public static final int refresh_btn = R.id.refresh_btn;
  public static final int products_list = R.id.products_list;
  public static final int refreshLayout = R.id.refreshLayout;
  public static final int progress_layout_id = R.id.progress_layout_id;
  public static final int prodTitle = R.id.prodTitle;
  public static final int subTitle = R.id.subTitle;
  public static final int prodDesc = R.id.prodDesc;
  public static final int buyBtn = R.id.buyBtn;
  public static final int prodImage = R.id.prodImage;
}
