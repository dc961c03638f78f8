// Stand-in for the rating dialog library (not served here): the listener told when the dialog is closed.
package c.a.a;

public interface b_2 {
    void a();
}
