// Stand-in for the platform's filter column of a list's filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends CommonFilterColumn {
}
