import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SaveEntry
{
	String label;
	int   score;
	int   level;
	
	
	public SaveEntry( String lab )
	{
		label = new String( lab );
		score = 0;
		level = 0;
	}
	
	/**
	 * Field order must match read: label as UTF, then score, then level.
	 */
	void write( DataOutputStream os ) throws IOException
	{
		os.writeUTF( label );
		os.writeInt( score );
		os.writeInt( level );
	}
	
	void read( DataInputStream is ) throws IOException
	{
		label = is.readUTF();
		score = is.readInt();
		level = is.readInt();
	}
	
	public String toString()
	{
		// Label, a newline, five spaces, then the score.
		return new String( label + "\n     " + score );
	}
}
