// Stand-in for an obfuscated message-queue library session context (JeroMQ-style); no members used.
package f7;

/**
 * A session context.
 */
public class c_2
{
}
