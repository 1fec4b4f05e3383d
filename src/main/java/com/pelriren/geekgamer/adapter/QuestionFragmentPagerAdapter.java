/*
 * Feeds a tabbed pager from two parallel lists, held by reference rather than copied. Position n
 * shows fragments[n] under titles[n], and the page count comes from the fragments list alone.
 */
package com.pelriren.geekgamer.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The FAQ pager: one fragment per tab, with the tab titles in the same order. */
public class QuestionFragmentPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;
    private final ArrayList<String> titles;

    public QuestionFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        // Only the page in view is resumed; the other pages stay at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // If the titles list is shorter than the fragments list, the extra tabs get a null title
        // instead of an exception.
        return position < titles.size() ? titles.get(position) : null;
    }
}
