/*
 * Pager adapter that supplies PageCnt pages, each one a fresh MyWebFragment built from its page
 * index. It records the fragment the pager marks as primary so that callers can reach the visible
 * page.
 */
package com.priterex.booklib;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

class MyPageAdapter extends FragmentStatePagerAdapter {

	PageViewActivity PageContext;
	
	int PageCnt; // of pages
	
	private MyWebFragment mCurrentFragment;
	  
	public MyWebFragment getCurrentFragment() {
		return mCurrentFragment;
	}
	
	/**
	 * The pager calls this whenever the visible page changes. The cast relies on getItem returning
	 * MyWebFragment, and the current fragment stays null until the first call.
	 */
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if (getCurrentFragment() != object) {
			mCurrentFragment = ((MyWebFragment) object);
		}
		super.setPrimaryItem(container, position, object);
	}

	public MyPageAdapter(FragmentManager fm, int Cnt) {
		super(fm);
		
		PageCnt = Cnt; //for fragment.newinstance page number
	}

	//Get total number of pages
	public int getCount() {
		return PageCnt;
	}

	//Show a fragment
	public MyWebFragment getItem(int i) {
		return MyWebFragment.newInstance(i);
	}
}
