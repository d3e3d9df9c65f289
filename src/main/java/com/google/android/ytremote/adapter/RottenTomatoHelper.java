/*
 * Shows a Rotten Tomatoes rating block inside a movie view: an icon picked by freshness, the
 * percentage, and a tap that opens the rating's URI with ACTION_VIEW. The block is hidden when no
 * rating is given, and the same view passed in is returned.
 */
package com.google.android.ytremote.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.RottenTomato;

/**
 * Helper class for showing the rotten thumb and freshness info on the movie record.
 */
public class RottenTomatoHelper {

  public View getView(final View v, final RottenTomato rottenTomatoesRating) {

    View rottenTomatoesLayout = v.findViewById(R.id.rotten_tomatoes_layout);

    // Background and click handler are set before the null check, but with a null rating the
    // layout ends up GONE and cannot be tapped.
    rottenTomatoesLayout.setBackgroundDrawable(rottenTomatoesLayout.getResources().getDrawable(
        R.drawable.black_and_red_background));
    rottenTomatoesLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, rottenTomatoesRating.getUri());
        v.getContext().startActivity(browserIntent);
      }
    });

    int rottenTomatoesLayoutVisibility = View.GONE;
    if (rottenTomatoesRating != null) {
      ImageView rottenTomatoesIcon = (ImageView) v.findViewById(R.id.rotten_tomatoes_icon);
      // A freshness of 60 or more uses the plain icon and anything lower uses the splat; for
      // example 60 gives rotten_tomatoes and 59 gives rotten_tomatoes_splat.
      rottenTomatoesIcon.setImageResource(rottenTomatoesRating.getFresh() >= 60 ?
          R.drawable.rotten_tomatoes : R.drawable.rotten_tomatoes_splat);
      TextView rottenTomatoesRatingTv = (TextView) v.findViewById(R.id.rotten_tomatoes_rating);
      // The raw freshness value is shown with a percent sign, for example 87 becomes "87%".
      rottenTomatoesRatingTv.setText(rottenTomatoesRating.getFresh() + "%");
      
      rottenTomatoesLayoutVisibility = View.VISIBLE;
    }

    rottenTomatoesLayout.setVisibility(rottenTomatoesLayoutVisibility);

    return v;
  }
}
