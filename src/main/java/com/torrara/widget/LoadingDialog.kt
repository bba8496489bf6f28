/*
 * Shows at most one modal loading dialog at a time. startLoadingAlertDialog first dismisses the
 * dialog it showed before, then shows the message and keeps the new dialog. dismissDialog closes
 * that dialog and forgets it.
 */
package com.torrara.widget

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torrara.R

/**
 * A non-cancelable dialog with a progress indicator and a message.
 */
class LoadingDialog(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun startLoadingAlertDialog(message: String) {
        dismissDialog()
        val view = activity.layoutInflater.inflate(R.layout.loading_dialog, null)
        view.findViewById<TextView>(R.id.loading_message).text = message
        dialog = AlertDialog.Builder(activity).setView(view).setCancelable(false).show()
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
