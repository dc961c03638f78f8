// Stand-in for the rating dialog library (not served here): the listener told when the dialog is rated below the threshold.
package c.a.a;

public interface f_2 {
    void a(int rating);
}
