/*
 * Pages through a list of image URLs. Each page is a new ImageView, filled through
 * FileUtils.processImageWithGlide and added to the container. The key returned to the pager is a
 * MeuObjeto wrapper holding that view, which isViewFromObject and destroyItem unwrap.
 */
package br.com.sybefen.bizzapp.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.sybefen.bizzapp.utils.FileUtils;

import java.util.List;

public class PagerPhotosAdapter extends PagerAdapter {
	
	private Activity activity;
	private final List<String> imagens;
	
	public PagerPhotosAdapter(Activity activity, List<String> imagens) {
		this.activity = activity;
		this.imagens = imagens;
	}
	
	@Override
	public int getCount() {
		return imagens.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Compares by reference with the view stored when the page was created.
		return view == ((MeuObjeto)object).view;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);


        FileUtils.processImageWithGlide(activity, imageView,  imagens.get(position), 300, 400, false);


		imageView.setAdjustViewBounds(true);
		container.addView(imageView);
		MeuObjeto objeto = new MeuObjeto();
		objeto.view = imageView;
		return objeto;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	  container.removeView(((MeuObjeto)object).view);
	}
	
	/**
	 * Wraps the page view so the pager key is an object distinct from the view.
	 */
	class MeuObjeto {
	    View view;
	}

}
