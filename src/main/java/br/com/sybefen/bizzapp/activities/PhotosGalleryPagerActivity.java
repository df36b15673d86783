/*
 * Shows a swipeable gallery of the photos passed in the launching intent. The "listPhotos" extra
 * may hold either plain image addresses or ImagesVideoSolicitationPojo items, whose getDesImagem
 * values are collected into an address list. That list feeds PagerPhotosAdapter, and the optional
 * "indexPhoto" extra picks the starting page.
 */
package br.com.sybefen.bizzapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.adapters.PagerPhotosAdapter;
import br.com.sybefen.bizzapp.pojos.ImagesVideoSolicitationPojo;

import java.util.ArrayList;
import java.util.List;

public class PhotosGalleryPagerActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photos_gallery_pager);

    findViewsByIds();

    loadPhotosViewPager();
  }

  private void findViewsByIds() {
    pagerPhotosGallery = findViewById(R.id.pagerPhotosGallery);
  }

  @SuppressWarnings("unchecked")
  private void loadPhotosViewPager() {
    Intent it = getIntent();
    Integer indexPhoto = (Integer) it.getExtras().get("indexPhoto");

    List<Object> listPhotos = (List<Object>) it.getExtras().get("listPhotos");
    List<String> listEnderecoFotos = new ArrayList<>(0);

    // When the extra is absent or empty, no adapter is set and the pager stays blank.
    if (listPhotos != null && !listPhotos.isEmpty()) {

      // The first element's type is taken to describe the whole list; if it is a String, the extra
      // is reused directly as the address list.
      if (listPhotos.get(0) instanceof String) {
        listEnderecoFotos = (List<String>) it.getExtras().get("listPhotos");
      }
      else {
        List<ImagesVideoSolicitationPojo> listImagesSolicitation = (List<ImagesVideoSolicitationPojo>) it.getExtras().get("listPhotos");

        if (listImagesSolicitation != null && !listImagesSolicitation.isEmpty()) {
          for (ImagesVideoSolicitationPojo imgVideo : listImagesSolicitation) {
            listEnderecoFotos.add(imgVideo.getDesImagem());
          }

          // For image pojos a given index is shifted down by one before selecting the page; string
          // lists use it as given.
          if (indexPhoto != null) {
            indexPhoto = indexPhoto - 1;
          }
        }
      }

      pagerPhotosGallery.setAdapter(new PagerPhotosAdapter(this, listEnderecoFotos));
      // Without an index the gallery opens on page 0.
      pagerPhotosGallery.setCurrentItem(indexPhoto == null? 0 : indexPhoto);
    }
  }

  // Components
  private ViewPager pagerPhotosGallery;
}
