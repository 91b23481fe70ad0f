/*
 * Activity that only inflates the project main page layout and keeps itself as its context, with
 * no listeners or data loading yet.
 */
package com.galrinia.fms.fleetmanagementsystem.event_manager_package;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrinia.fms.fleetmanagementsystem.R;

public class ShowAndEditMyProject extends AppCompatActivity {

    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_manager_project_main_page);
        _context = this;
    }
}
