package com.app.callblocker.inappbilling

/**
 * A product of the shop, as its row shows it.
 */
class Product(
    val sku: String,
    val title: String,
    val subTitle: String,
    val description: String,
    val imageResource: Int,
    val price: String,
    val isPurchased: Boolean,
    val isVisible: Boolean
)
