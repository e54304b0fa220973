/*
 * Requests more data as a RecyclerView nears its end. onScrolled finds the last visible position
 * for whichever of the three layout managers was given. When that position comes within
 * visibleThreshold of the item count, it calls the subclass's onLoadMore with the next page
 * number. The loading flag then blocks further calls until the count grows past previousTotal, so
 * each page is requested once.
 */
package app.forum;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    RecyclerView.LayoutManager layoutManager;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView);

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        this.layoutManager = linearLayoutManager;
    }

    public EndlessScrollListener(GridLayoutManager gridLayoutManager) {
        this.layoutManager = gridLayoutManager;
        // The threshold scales with span count: 3 spans give 15 items, about five rows.
        this.visibleThreshold = 5 * gridLayoutManager.getSpanCount();
    }

    public EndlessScrollListener(StaggeredGridLayoutManager staggeredGridLayoutManager) {
        this.layoutManager = staggeredGridLayoutManager;
        this.visibleThreshold = 5 * staggeredGridLayoutManager.getSpanCount();
    }

    /**
     * Returns the largest last-visible position across staggered spans; [7, 12, 9] gives 12, and
     * an empty array gives 0.
     */
    public int findMaxPosition(int[] lastPositions) {
        int maxPosition = 0;
        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                maxPosition = lastPositions[i];
            }
            if (lastPositions[i] > maxPosition) {
                maxPosition = lastPositions[i];
            }
        }
        return maxPosition;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = this.layoutManager.getItemCount();
        RecyclerView.LayoutManager manager = this.layoutManager;
        int lastVisiblePosition = 0;
        if (manager instanceof StaggeredGridLayoutManager) {
            lastVisiblePosition = findMaxPosition(((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null));
        } else if (manager instanceof GridLayoutManager) {
            lastVisiblePosition = ((GridLayoutManager) manager).findLastVisibleItemPosition();
        } else if (manager instanceof LinearLayoutManager) {
            lastVisiblePosition = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        // The list shrank (e.g. it was reloaded), so start over
        if (totalItemCount < this.previousTotal) {
            // startingPageIndex is never changed from 0, so this resets the page count to 0.
            this.currentPage = this.startingPageIndex;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // Items arrived since the last request, so loading ends. For example, previousTotal 20
        // with a new total of 40 clears the flag and records 40.
        if (this.loading && totalItemCount > this.previousTotal) {
            this.loading = false;
            this.previousTotal = totalItemCount;
        }
        // For example, with 40 items and position 36 last visible, 36 + 5 = 41 > 40 requests the
        // next page. Loading then stays true until the count grows.
        if (!this.loading && lastVisiblePosition + this.visibleThreshold > totalItemCount) {
            this.currentPage++;
            onLoadMore(this.currentPage, totalItemCount, recyclerView);
            this.loading = true;
        }
    }
}
