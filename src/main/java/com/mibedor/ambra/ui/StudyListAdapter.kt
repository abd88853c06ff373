/*
 * Binds a list of Study records to list rows. getView reuses a recycled row or inflates the tablet
 * or phone layout, chosen by the flag given at construction. It then fills three single-line text
 * views that are cut off with an ellipsis at the end. The patient line is prefixed with a
 * retrieval or thin status and a check mark when the cache reports the study as cached.
 */
package com.mibedor.ambra.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Cache

open class StudyListAdapter(
    context: Context,
    resource: Int,
    private val cache: Cache,
    private val isTablet: Boolean,
    private val list: ArrayList<Study>
): ArrayAdapter<Study>(context, resource, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, so it must be a RelativeLayout or this cast throws.
        var view = convertView as RelativeLayout?
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = if (this.isTablet) {
                inflater.inflate(R.layout.study_list_row_tablet, parent, false) as RelativeLayout
            } else {
                inflater.inflate(R.layout.study_list_row, parent, false) as RelativeLayout
            }
        }

        val study = list[position]
        val studyDateOriginal = study.studyDateOriginal
        val patientName = study.patientName
        val demographics = "(${study.patientStudyGender})    DOB ${study.patientStudyDOB}    MRN ${study.patientId}"
        val studyDescription = study.studyDescription
        val modality = "(${study.studyModality})"
        // The study date is left out when the study has none
        val studyLabel = if (studyDateOriginal.isEmpty()) "$modality   $studyDescription" else "$studyDateOriginal   $modality   $studyDescription"

        // The prefix order is status tag, then check mark, then name. A thin study being retrieved
        // shows "[Retrieving] ", a thin idle study shows "[Thin] ", and a study that is not thin
        // shows no tag. For example, a cached, thin, idle study reads "[Thin] ", then the check
        // mark, then the patient name.
        val baseName = "${if (study.thin) if (study.isBeingRetrieved) "[Retrieving] " else "[Thin] " else ""}${if (cache.isCached(study)) "\u2714\ufe0e " else ""}$patientName"

        val patientText = view.findViewById<TextView>(R.id.patientText)!!
        val patientSubText = view.findViewById<TextView>(R.id.patientSubText)!!
        val studyText = view.findViewById<TextView>(R.id.studyText)!!
        // These settings are applied on every bind, not only on inflation, so recycled rows get
        // them as well.
        patientText.ellipsize = TextUtils.TruncateAt.END
        patientText.isSingleLine = true
        patientSubText.ellipsize = TextUtils.TruncateAt.END
        patientSubText.isSingleLine = true
        patientSubText.setTextColor(ContextCompat.getColor(context, R.color.AmbraGrayedTextColor))
        studyText.ellipsize = TextUtils.TruncateAt.END
        studyText.isSingleLine = true

        patientText.text = baseName
        patientSubText.text = demographics
        studyText.text = studyLabel

        return view
    }
}
