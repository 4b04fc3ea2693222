/*
 * A mutable pair of strings whose fields can be reassigned.
 */
package app.call;

public class TextPair
{
    public String first;
    public String second;

    public TextPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }
}
