/*
 * Shows the store's products in a RecyclerView, one row per product, and sets up each row's button
 * as a purchased label, a free-mode notice or a buy action that goes back to the caller.
 * onCreateViewHolder inflates a row, and MyViewHolder looks up the row's views once.
 * onBindViewHolder then fills those views from the product at that position. The button's state is
 * chosen at bind time from the product's isPurchased flag and the preferences' isCurrentlyFree
 * check.
 */
package com.app.callblocker.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.app.callblocker.inappbilling.Product
import com.quamelia.shakeflashlighttorce.App
import com.quamelia.shakeflashlighttorce.R
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import com.squareup.picasso.Picasso
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

class StoreAdaptor(private val context: Context, private val products:List<Product>,
                   private val mBtnCallbacks: OnStoreAdaptorBtnClicks, iAppPreferences: AppPreferences
)
    : RecyclerView.Adapter<StoreAdaptor.MyViewHolder>(), KodeinAware {


    /**
     * The hosting screen implements this; only the buy branch of onBindViewHolder calls it,
     * passing that row's product.
     */
    interface OnStoreAdaptorBtnClicks{
        fun onBuyClicked(product: Product)
    }



  /**
   * Resolved lazily from the application context, so the application object must implement
   * KodeinAware or the cast throws on first access.
   */
  override  val kodein: Kodein by lazy { (context.applicationContext as KodeinAware).kodein }


    /**
     * Fetched from the Kodein container the first time it is read.
     */
    private val picasso: Picasso by instance<Picasso>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.product_row, parent, false)

        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(viewHolder: MyViewHolder, position: Int) {
        val product = products[position]

        viewHolder.imageView.setImageResource(product.imageResource)
        viewHolder.prodTitle.text = product.title
        viewHolder.subTitle.text = product.subTitle
        viewHolder.prodDesc.text = product.description

        // Branches are tried in order: a purchased product always shows the purchased label, even
        // in free mode, and the free check runs only for products not yet purchased.
        when {
            product.isPurchased ->{
                viewHolder.buyBtn.text = context.getString(R.string.purchased)
            }
            // Preferences are read through the App singleton, not through the constructor's
            // iAppPreferences argument.
            !product.isPurchased && AppPreferences.getInstance((App.Companion).getInstance()).isCurrentlyFree() ->{

                viewHolder.buyBtn.text = context.getString(R.string.currently_free)
                viewHolder.buyBtn.setOnClickListener {
                    Toast.makeText(context, context.getString(R.string.free_btn_text), Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                // The label is built from the product's price string, so a price of "$1.99" gives
                // "Buy $1.99".
                viewHolder.buyBtn.text = "Buy ${product.price}"
                viewHolder.buyBtn.setOnClickListener {
                    mBtnCallbacks.onBuyClicked(product)
                }
            }
        }
    }

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        /**
         * Each lookup runs once per holder, so rebinding a recycled row reuses these references.
         */
        val prodTitle:TextView = itemView.findViewById(R.id.prodTitle)
        val subTitle:TextView = itemView.findViewById(R.id.subTitle)
        val prodDesc:TextView = itemView.findViewById(R.id.prodDesc)
        val buyBtn:Button = itemView.findViewById(R.id.buyBtn)
        val imageView:ImageView = itemView.findViewById(R.id.prodImage)

    }
}
