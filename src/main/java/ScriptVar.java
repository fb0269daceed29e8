// A variable of the script engine (declared by command 7, set by 8, tested by 9).
public final class ScriptVar
{
    String name;
    int value;
}
