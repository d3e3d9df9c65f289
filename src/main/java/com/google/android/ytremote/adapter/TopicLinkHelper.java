/*
 * Builds one button for each link a topic has, in a fixed order: official site, wiki, IMDb,
 * Facebook. Each button takes its icon and label from a static resource table. The first two
 * buttons go into the links container and any further ones into more_links, which is shown only
 * when three or more links exist. A click records an analytics event with the link type and URL,
 * then opens the URL with an ACTION_VIEW intent.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.youtube.ui.GlowingButton;
import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.common.collect.ImmutableList;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.topic.Topic.Links;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays topic links.
 */
public class TopicLinkHelper {
  /**
   * This order decides placement. For example, a topic with wiki, IMDb and Facebook links puts
   * wiki and IMDb in links and Facebook in more_links.
   */
  private static final List<Links.Type> LINK_ORDER = ImmutableList.of(
      Links.Type.OFFICIAL_WEB_SITE, Links.Type.WIKI, Links.Type.IMDB, Links.Type.FACEBOOK);

  /**
   * Every type in LINK_ORDER needs an entry here, because addLink reads linkResources.first and
   * linkResources.second directly.
   */
  private static final Map<Links.Type, Pair<Integer, Integer>> LINK_RESOURCES =
      new HashMap<Links.Type, Pair<Integer, Integer>>();

  static {
    LINK_RESOURCES.put(Links.Type.WIKI, Pair.create(R.drawable.ic_wikipedia, R.string.wikpedia));
    LINK_RESOURCES.put(Links.Type.IMDB, Pair.create(R.drawable.ic_imdb, R.string.imdb));
    LINK_RESOURCES.put(Links.Type.OFFICIAL_WEB_SITE,
        Pair.create(R.drawable.ic_star, R.string.official_website));
    LINK_RESOURCES.put(Links.Type.FACEBOOK, Pair.create(R.drawable.ic_facebook, R.string.facebook));
  }

  private final Activity activity;

  private final Analytics analytics;

  private final Resources resources;

  private final int textPadding;

  private final int verticalPadding;

  public TopicLinkHelper(Activity activity) {
    this.activity = activity;
    this.analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
    this.resources = activity.getResources();
    this.textPadding = resources.getDimensionPixelSize(R.dimen.header_text_horizontal_padding);
    this.verticalPadding = resources.getDimensionPixelSize(R.dimen.topic_link_padding);
  }

  public void addLinks(LinearLayout entitySnippet, Links links) {
    int addedLinksCount = 0;
    ((LinearLayout) entitySnippet.findViewById(R.id.links)).removeAllViews();
    ((LinearLayout) entitySnippet.findViewById(R.id.more_links)).removeAllViews();
    // Both containers were emptied just above, so calling addLinks again on a recycled view does
    // not duplicate buttons.
    for (Links.Type linkType : LINK_ORDER) {
      if (links.hasLink(linkType)) {
        LinearLayout linkLayout = (LinearLayout) (addedLinksCount < 2
            ? entitySnippet.findViewById(R.id.links) : entitySnippet.findViewById(R.id.more_links));
        addLink(links, linkType, linkLayout, LINK_RESOURCES.get(linkType));
        addedLinksCount++;
      }
    }
    // A count of 0 to 2 hides more_links; a count of 3 or 4 shows it.
    entitySnippet.findViewById(R.id.more_links).setVisibility(
        addedLinksCount < 3 ? View.GONE : View.VISIBLE);
  }

  /**
   * The button has left-aligned, single-line text cut off with an ellipsis at the end, its icon on
   * the left, a fixed width from topic_link_width, and padding taken from the constructor.
   */
  private Button addImageAndTextButton(LinearLayout linksLayout, Drawable image, String text) {
    Button b = new GlowingButton(activity, Paint.Align.LEFT);
    b.setText(text);
    b.setTextAppearance(activity, android.R.style.TextAppearance_Small);
    b.setTextColor(resources.getColor(R.color.white_text));
    b.setEllipsize(TextUtils.TruncateAt.END);
    b.setMaxLines(1);
    b.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
    b.setBackgroundDrawable(resources.getDrawable(R.drawable.additional_sources_button_background));
    b.setPadding(textPadding, verticalPadding, textPadding, verticalPadding);
    b.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.topic_link_width));
    b.setGravity(Gravity.LEFT | Gravity.CENTER);
    linksLayout.addView(b);
    return b;
  }

  private void addLink(Links links, final Links.Type type, LinearLayout linksLayout,
      Pair<Integer, Integer> linkResources) {
    final String link = links.getLink(type);
    Button button =
        addImageAndTextButton(linksLayout, resources.getDrawable(linkResources.first),
            resources.getString(linkResources.second));

    // A 10x10 px black view is appended after each button as a spacer.
    LinearLayout separatorLayout =new LinearLayout(activity);
    separatorLayout.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
    separatorLayout.setBackgroundResource(R.drawable.black);
    linksLayout.addView(separatorLayout);

    // type and link are captured as finals. The analytics label has the form "TYPE,url".
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        analytics.trackEvent(Analytics.Event.TOPIC_LINK_CLICK, type.toString() + "," + link);
        Uri uri = Uri.parse(link);
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(uri);
        activity.startActivity(webIntent);
      }
    });
  }
}
