// Stand-in for the rating dialog library (not served here): the listener told when the dialog is rated at or above the threshold.
package c.a.a;

public interface c_2 {
    void a(int rating);
}
