/*
 * Feeds a list of menu labels to an AdapterView, with one inflated btn_acc row per label. Each row
 * shows its label in Montserrat SemiBold and an icon picked from the label text. Rows are recycled
 * through a ViewHolder kept in each view's tag. A tap on a label reports the row's position
 * through IndexCallback, which the caller uses to act on the chosen item.
 */
package com.elvenia.revise.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.elvenia.revise.R
import com.elvenia.revise.callback.IndexCallback

class AccountButtonAdapter(private val context: Context, private val items : ArrayList<String>, val callback: IndexCallback) : BaseAdapter() {

    class ViewHolder {
        var labelView: TextView? =null
        var iconView: ImageView? = null
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items.get(position)
    }

    override fun getItemId(position: Int): Long {
        // The row position serves as the id.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view : View
        val vh: ViewHolder
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (convertView == null) {
            view = inflater.inflate(R.layout.btn_acc, parent, false)
            vh = ViewHolder()
            vh.labelView = view.findViewById(R.id.btnItem)
            vh.iconView = view.findViewById(R.id.imgIcon)

            // The typeface is loaded from assets only when a row is first inflated; recycled rows
            // keep the one already set.
            val tf = Typeface.createFromAsset(context.assets, "Montserrat-SemiBold.otf")
            vh.labelView!!.setTypeface(tf)

            view.tag = vh
        } else {
            view = convertView
            vh = convertView.tag  as ViewHolder
        }

        // Set on every bind so a recycled row reports its current position
        vh.labelView!!.setOnClickListener {
            callback.onIndex(position)
        }

        val text = items.get(position)
        vh.labelView!!.setText(text)

        // Matching uses the uppercased text, so "My Account" selects menu_myaccount. A label that
        // matches no case keeps whatever icon the layout or the recycled row already shows.
        when (text.uppercase()) {
            "HOME" -> vh.iconView!!.setImageResource(R.drawable.menu_home)
            "MANAGE ACCOUNTS" -> vh.iconView!!.setImageResource(R.drawable.menu_manage)
            "MY ACCOUNT" -> vh.iconView!!.setImageResource(R.drawable.menu_myaccount)
            "TRACK PROGESS" -> vh.iconView!!.setImageResource(R.drawable.menu_progress)
            "PAST PAPERS" -> vh.iconView!!.setImageResource(R.drawable.menu_pastpapers)
            "CONTACT" -> vh.iconView!!.setImageResource(R.drawable.menu_contact)
            "SIGN OUT" -> vh.iconView!!.setImageResource(R.drawable.menu_signout)
        }

        return view
    }

}
