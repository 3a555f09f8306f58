package uk.co.norralio.mobileapp.cola.shop.widgets.map.search;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;

/**
 * Interface class for the search view
 * 
 */
public interface SearchView {

  /**
   * The listener is told when a result is chosen or the search is cleared.
   */
  void setSearchViewListener(SearchViewListener listener);

  /**
   * Brings the view into line with its toggle state; the presenter calls it before reading the
   * last selected result.
   */
  void setUp();

  /**
   * Gets the last location selected in search
   */
  public GazetteerResult getLastSelectedGazetteerResult();

  /**
   * Listener to get notified after a search result has been chosen
   * 
   */
  public interface SearchViewListener {

    void onSearchResultSelected(GazetteerResult result);

    void onSearchCleared();
  }
}
