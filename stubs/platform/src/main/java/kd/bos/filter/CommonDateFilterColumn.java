// Stand-in for the platform's common date filter column of a list.
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {
}
