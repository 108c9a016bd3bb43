// Stand-in for the Jinke payment SDK's payment listener (w2.a_2, named as the app calls it), which no registry serves.
package w2;

// Payment results: a success, b failure, c cancel, d still processing.
public interface a_2 {
    void a(int index, String message);
    void b(int index, String message);
    void c(int index, String message);
    void d(int index, String message);
}
