package com.example.bbc.interfaces;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;

public interface Searchable extends SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    // Handles the search intent (ACTION_SEARCH) the screen was started or resumed with
    void handleIntent(Intent intent);
}
