/*
 * Shows a fixed layout and has no logic of its own; MainActivity puts it in place of the "root"
 * fragment when AppConfiguration.authorize() fails.
 */
package com.bratavan.prisma

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bratavan.ashland.android.R

class ExpiredFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_expired, container, false)
    }
}
