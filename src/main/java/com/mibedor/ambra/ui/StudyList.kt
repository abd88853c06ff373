/*
 * Shows studies in a pull-to-refresh list, as a grid on tablets, and sends clicks and context-menu
 * actions to the hosting StudyListActivity. The host must assign session, cache and studies before
 * onActivityCreated, which builds the adapter from them. Each handler maps a row position straight
 * to the same index in studies, so studies must stay in the adapter's order. After changing
 * studies, callers call studiesChanged to redraw.
 */
package com.mibedor.ambra.ui

import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.services.Cache
import com.mibedor.ambra.utils.isTabletScreen

class StudyList : ListFragment(), AdapterView.OnItemClickListener {
    /**
     * Assigned only in onActivityCreated, so studiesChanged and clearStudies throw if called
     * earlier.
     */
    private lateinit var adapter: StudyListAdapter
    lateinit var session: Session
    lateinit var cache: Cache

    lateinit var studies: ArrayList<Study>

    override fun onCreateView(
            inflater: LayoutInflater, 
            container: ViewGroup?, 
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_study_list, container, false).apply {
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).apply {
            setOnRefreshListener {
                // The spinner stops at once; the reload itself is left to the activity.
                isRefreshing = false
                (activity as StudyListActivity).doDefaultStudyList()
            }
        }
        // Registering the list view makes menuInfo an AdapterContextMenuInfo, which the casts
        // below rely on.
        registerForContextMenu(findViewById<ListView>(android.R.id.list))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Falls back to a plain list when the fragment has no activity.
        val useGrid = activity?.isTabletScreen() ?: false
        // Keeps a reference in adapter so studiesChanged and clearStudies can reach it.
        listAdapter = StudyListAdapter(activity as Context, android.R.layout.simple_list_item_2, cache, useGrid, studies)
                .apply { adapter = this }
        listView.onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        (activity as StudyListActivity).studySelected(studies[position])
    }

    fun studiesChanged() {
        adapter.notifyDataSetChanged()
    }

    fun clearStudies() {
        adapter.clear()
        studiesChanged()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        requireActivity().menuInflater.inflate(R.menu.study_list_menu, menu)
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        val study = studies[info.position]
        // Share depend on study
        if (study.canShareEmail == false) {
            menu.findItem(R.id.share).apply {
                isVisible = false
                isEnabled = false
            }
        }
        // Guest link is hidden when the study's PHI namespace is of type "user_id"
        if (study.canSendLink == true) {
            // Looks up the namespace whose uuid equals the study's namespacePHI; for example, a
            // match of type "user_id" hides the link, while no match gives null and keeps it
            // shown.
            val namespace = session.currentAccount?.namespaces?.firstOrNull { it.uuid == study.namespacePHI }?.type
            if (namespace == "user_id") {
                menu.findItem(R.id.guestLink).apply {
                    isVisible = false
                    isEnabled = false
                }
            }
        } else {
            menu.findItem(R.id.guestLink).apply {
                isVisible = false
                isEnabled = false
            }
        }
        // Generate Pin depends on study
        if (study.canGeneratePin == false) {
            menu.findItem(R.id.generatePin).apply {
                isVisible = false
                isEnabled = false
            }
        }
    }

    /**
     * Each handled item reads the row position from its own menuInfo and returns true; any other
     * item goes to the superclass.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.share -> {
            (activity as StudyListActivity)
                    .showShareEmailDialog(studies[(item.menuInfo as AdapterView.AdapterContextMenuInfo).position])
            true
        }
        R.id.guestLink -> {
            (activity as StudyListActivity)
                    .showGuestLinkDialog(studies[(item.menuInfo as AdapterView.AdapterContextMenuInfo).position])
            true
        }
        R.id.generatePin -> {
            (activity as StudyListActivity)
                    .doGeneratePin(studies[(item.menuInfo as AdapterView.AdapterContextMenuInfo).position])
            true
        }
        else -> super.onContextItemSelected(item)
    }
}
