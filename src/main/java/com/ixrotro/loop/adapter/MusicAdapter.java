/*
 * Feeds a list view with Music rows. Each row is inflated once, its ViewHolder is stored as the
 * view's tag, and update() rebinds the title, source label and loop icon whenever the row is
 * reused. Clicks and long clicks on a row are passed to listeners set from outside, with the row
 * position used as the id. The holder also opens loop-info and rename dialogs for the song it last
 * bound, replacing any dialog it opened before. The list is held by reference through setItems and
 * getItems, not copied.
 */
package com.ixrotro.loop.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrotro.loop.R;
import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.listener.OnChangeLoopInfoListener;
import com.ixrotro.loop.listener.OnChangeNameListener;
import com.ixrotro.loop.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;

public class MusicAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = MusicAdapter.class.getSimpleName();

    private ArrayList<Music> mItems = new ArrayList<Music>();
	private AdapterView.OnItemClickListener mOnItemClick;
	private AdapterView.OnItemLongClickListener mOnItemLongClick;
	private Context mContext;
	private LayoutInflater mInflater;
	
	public MusicAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener){
		mOnItemClick = itemClickListener;
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener){
		mOnItemLongClick = itemLongClickListener;
	}

	/**
	 * The caller's list object is kept as is, so later edits to it show up here once the view
	 * redraws.
	 */
	public void setItems(ArrayList<Music> items) {
        mItems = items;
    }
	
	public ArrayList<Music> getItems() {
        return mItems;
    }

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Music getItem(int position) {
	    // An out-of-range position yields null instead of throwing, so update() leaves that row's
	    // views as they were.
	    if(mItems == null || position < 0 || position >= mItems.size()){
	        return null;
	    }
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
	    ViewHolder holder = null;
	    // A null convertView means there is no recycled row, so one is inflated and its holder is
	    // attached as the tag for later reuse.
	    if (convertView == null) {
	    	convertView = mInflater.inflate(R.layout.ui_detail_music_item, null);
	    	holder = new ViewHolder(convertView);
	    	convertView.setTag(holder);
	    }else{
	    	holder = (ViewHolder)convertView.getTag();
	    }
	    holder.update(position);
        return convertView;
	}

    /**
     * Only LOCAL songs are checked against the disk, while ASSETS and NET songs count as playable
     * without a check. A null entry gives false, but an index outside the list throws from get().
     */
    public boolean isCanPlay(int index){
        boolean isCan = false;
        Music m = mItems.get(index);
        if(null != m){
            // local files are playable only if they still exist on disk
            if(m.getMusicType() == Music.MusicType.LOCAL){
                String path = m.getPath();
                File f = new File(path);
                if (f.exists()) {
                    isCan = true;
                }
            }else {
                isCan = true;
            }
        }

        return isCan;
    }

    public class ViewHolder {
    	private View mConvertView;
    	/**
    	 * The song from the most recent update(), which both dialog methods act on.
    	 */
    	private Music mMusic;
        private TextView mTitleText;
        public TextView mLoopIcon;
        private TextView mTypeIcon;
        /**
         * The last dialog opened from this row, kept so that the next one can dismiss it first.
         */
        private Dialog mPopupMenu = null;

        public ViewHolder (View root) {
        	mConvertView = root;
        	mTitleText = (TextView)root.findViewById(R.id.item_title);
        	mLoopIcon = (TextView)root.findViewById(R.id.loopIcon);
        	mTypeIcon = (TextView)root.findViewById(R.id.typeIcon);
        }

		private void update(final int position) {
			mMusic = getItem(position);
			if(mMusic != null){
				// The listeners are set again on every bind so that the captured position matches
				// the song now shown in a reused row.
				mConvertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnItemClick != null){
							mOnItemClick.onItemClick((AdapterView<?>)mConvertView.getParent(), mConvertView, position, getItemId(position));
						}
					}
				});
				mConvertView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						if(mOnItemLongClick != null){
							return mOnItemLongClick.onItemLongClick((AdapterView<?>)mConvertView.getParent(), mConvertView, position, getItemId(position));
						}
						return false;
					}
				});
				mTitleText.setText(mMusic.getShowName());
				switch (mMusic.getMusicType()) {
				case LOCAL:
					mTypeIcon.setText("LOCAL");
					break;
				case ASSETS:
					mTypeIcon.setText("ASSETS");
					break;
				case NET:
					mTypeIcon.setText("ONLINE");
					break;
				}
				// Rows whose song supports ogg looping show the loop icon, and GONE removes the
				// icon's space for all other rows.
				if(mMusic.isSupportOggLoop()){
					mLoopIcon.setVisibility(View.VISIBLE);
				}else {
					mLoopIcon.setVisibility(View.GONE);
				}
			}
		}
		 
        public void showChangeLoopInfoDialog(OnChangeLoopInfoListener listener) {
            if (mMusic != null) {
                if (mPopupMenu != null) {
                    // Dismissing can fail if the earlier dialog is already gone; the exception is
                    // printed and the new dialog still opens.
                    try {
                        mPopupMenu.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mPopupMenu = DialogUtils.getLoopInfoDialog(mContext, mMusic, listener);
            }
        }
        public void showChangeCustomNameDialog(OnChangeNameListener listener) {
            if (mMusic != null) {
                if (mPopupMenu != null) {
                    try {
                        mPopupMenu.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mPopupMenu = DialogUtils.getNameDialog(mContext, mMusic, listener);
            }
        }

    }
	
}
