/*
 * Base for screens that build a full-size transparent view group inside a parent named by a tag,
 * listen on the music event bus under their view id, and tear down again. attach must run first
 * because it sets tag and viewId. hide either detaches the view and keeps it for a later show, or
 * removes the parent's children. reload reruns hide and then attach on the UI thread.
 */
package com.velvano.musicplayer.gui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.util.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseScreen implements MusicEventListener {
	
	Map<View, ViewParent> viewParents = new HashMap<View, ViewParent>();
	public String tag;
	private String viewId;
	private ViewGroup detachedView;

	/**
	 * With remove true the children of key are removed asynchronously; otherwise each child is
	 * only made invisible.
	 */
	private void applyVisibility(Object key, boolean remove) throws Exception {
		if(remove) {
			ViewBuilder.removeChildrenAsync(key);
		}
		else {
			for(View v : ViewBuilder.getAllChildren(ViewBuilder.getViewGroup(key))) {
				ViewBuilder.setVisible(v, false);
			}
		}
	}

	public String getViewId() throws Exception {
		return viewId;
	}

	protected abstract void onAttach(Activity activity, Object tag) throws Exception ;
	
	public void attach(Activity activity, String tag) throws Exception {
		ViewBuilder.getViewGroup(tag);
		this.tag = tag;
		// For tag main and a subclass PlayerScreen this gives main_PlayerScreen, which names the
		// built view and the bus listener and is what onAttach receives.
		viewId = tag + "_" + this.getClass().getSimpleName();
		
		ViewGroup viewGroup = (ViewGroup) ViewBuilder.buildViewById("id=" + viewId + ",backgroundColor=0x00000000,x=0,y=0,widthPer=1,heightPer=1,type=ViewGroup", tag);
		
		onAttach(activity, viewId);
		MusicEventBus.addListener(getViewId(), this);
	}
	
	public void show(MusicActivity activity, String tag) throws Exception {
		ViewGroup viewGroup = ViewBuilder.getViewGroup(tag);
		// Expects detachedView from an earlier hide where keepsViewOnHide returned true.
		viewGroup.addView(detachedView);
		ViewBuilder.setVisible(detachedView, true);
		MusicEventBus.addListener(getViewId(), this);
		onShown();
	}
	
	public void hide() throws Exception {
		if(keepsViewOnHide()) {
			ViewGroup appSurface = ViewBuilder.getViewGroup(tag);
			ViewGroup view = ViewBuilder.getViewGroup(viewId);
			ViewBuilder.setVisible(view, false);
			appSurface.removeView(view);
			detachedView = view;
		}
		else {
			applyVisibility(tag, true);
		}
		MusicEventBus.unregisterListener(getViewId());
		onDetach();
	}

	protected abstract void onDetach();

	protected boolean keepsViewOnHide() {
		return false;
	}

	protected void onShown() {
	}

	public void reload() {
		final BaseScreen that = this;
		SafeRunnable runnable = new SafeRunnable() {
			
			@Override
			protected void execute() throws Exception {
				that.hide();
				that.attach(MusicActivity.currentInstance, tag);
			}
		};
		MusicActivity.currentInstance.runOnUiThread(runnable);
	}
}
