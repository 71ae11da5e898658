// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The search button of the filter panel was clicked, with the panel's values by kind ("fastfilter"...). */
public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(source, filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public static class SearchClickEvent extends EventObject {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
            super(source);
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
