/*
 * Holds one saved label with its score and difficulty and streams them through Data streams; read
 * expects exactly the order write produces: the label as modified UTF-8, then two ints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SaveEntry
{
	String label;
	int   score;
	int   difficulty;
	
	
	public SaveEntry( String label )
	{
		this.label = new String( label );
		score = 0;
		difficulty = 0;
	}
	
	/**
	 * Field order must match read: label as UTF, then score, then difficulty.
	 */
	void write( DataOutputStream os ) throws IOException
	{
		os.writeUTF( label );
		os.writeInt( score );
		os.writeInt( difficulty );
	}
	
	void read( DataInputStream is ) throws IOException
	{
		label = is.readUTF();
		score = is.readInt();
		difficulty = is.readInt();
	}
	
	public String toString()
	{
		return new String( label + "\n     " + score );
	}
}
