// Stand-in for the platform's filter grid control: the condition the user (or a plug-in) put in it.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** The grid's state: its condition. */
    public static class FilterGridState {

        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
