/*
 * Loads SAMI captions for a media file and finds the caption for a playback time. parsing reads
 * the .smi file beside the media file as EUC-KR, strips inline tags, and stores each SYNC start
 * with its text, ending each caption at the next one's start. searchCaption answers only after
 * parsing has set isPrepared; getCaptionPosition guesses an index from playback time and walks
 * from there.
 */
package nc.zimme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Subtitle
{
	public static final int TYPE_SMI_DEFAULT	= 0;
	public static final int TYPE_SMI_ENG		= 1;
	public static final int TYPE_SRT		= 2;
	
	private ArrayList<Caption> captionsSmiDefault;
	private ArrayList<Caption> captionsSmiEng;
	private ArrayList<Caption> captionsSrt;
	
	public boolean	hasSubtitle;
	public boolean	isPrepared	= false;
	public int	type		= TYPE_SMI_DEFAULT;
	
	public void parsing(String filename)
	{
		isPrepared	= false;
		// A name with no dot makes substring throw before the try block, so that exception reaches
		// the caller.
		filename = filename.substring(0, filename.lastIndexOf("."));
		
		try 
		{
			// -- Searching *.smi --
			
			Caption caption = new Caption();
			File file = new File(filename+".smi");
			if(file.exists())
			{
				hasSubtitle	= true;
				captionsSmiDefault	= new ArrayList<Caption>();
			}
			else
			{
				hasSubtitle	= false;
				return;
			}
			
			// -- Reading...
			StringBuffer smi = new StringBuffer();
			
			InputStream is = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(is,"EUC-KR");
			BufferedReader br = new BufferedReader(isr,2048);
			String inputLine;
			
			// Lines are joined with no separator, so a SYNC tag and its P tag on separate lines
			// become adjacent, as the search pattern needs.
			while( (inputLine = br.readLine())!=null)
			{
				smi.append(inputLine);
			}
			br.close();
			
			// -- Filtering...
			Pattern pattern; 
			Matcher matcher;
			
			// Keeps the text before each i, font, br or closing tag, plus a space, so "<SYNC
			// Start=1000><P Class=KRCC>Hi<br>there</P>" becomes "<SYNC Start=1000><P Class=KRCC>Hi
			// there ".
			pattern= Pattern.compile("(.*?)(<[ \t]*)([Ii]|[Ff][Oo][Nn][Tt]|[Bb][Rr]|[/])(.*?)(>)");
			matcher= pattern.matcher(smi);
			
			StringBuffer filtered = new StringBuffer();
			
			while(matcher.find()) {
				filtered.append(matcher.group(1)+" ");
			}
			
			// -- Searching...
			// A caption's text ends at the next SYNC, or at the end of the input for the last SYNC.
			pattern= Pattern.compile("([Yy][Nn][Cc][ \t]*[Ss][Tt][Aa][Rr][Tt][ \t]*=)([0-9]+)(>)(<[ \t]*[Pp][ \t]*[Cc][Ll][Aa][Ss][Ss][ \t]*=.{4}[ \t]*>)(.*?)(?:<[ \t]*[Ss]|$)");
			// The pattern begins at YNC because each match consumes the next "<S". The class value
			// must be four characters, and nothing may sit between the number, its > and the P
			// tag; the example above gives start 1000 and text "Hi there".
			matcher= pattern.matcher(filtered);
			
			// -- parsing integer(start) & caption ...
			ArrayList<Caption> parsedCaptions	= new ArrayList<Caption>();
			while(matcher.find())
			{
				caption	= new Caption();
				caption.start	= Integer.parseInt(matcher.group(2));
				caption.text	= matcher.group(5).trim();
				
				parsedCaptions.add(caption);
			}
			
			// -- appending end time...
			// -- ignoring empty caption...
			// -- convert to UTF-8
			for(int i = 0; i< parsedCaptions.size()-1;i++)
			{
				// The last parsed caption has no following start, so it is never added. A "&nbsp;"
				// caption is dropped but still ends the one before it: starts 1000 Hi, 3000
				// &nbsp;, 5000 Bye keep only Hi, which ends at 3000.
				caption = parsedCaptions.get(i);
				
				if(!caption.text.equals("&nbsp;") )
				{
					caption.end = parsedCaptions.get(i+1).start;
					
					caption.text = new String(caption.text.getBytes(),"UTF-8");
					
					captionsSmiDefault.add(caption);
				}
			}
			parsedCaptions.clear();
			
			isPrepared	= true;
			
		 } 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String searchCaption(int currTime,int duration)
	{
		// null means no subtitle is ready, while an empty string means playback is between
		// captions.
		if(!isPrepared)
			return null;
		
		if(!hasSubtitle)
			return null;
		
		int position = getCaptionPosition(currTime,duration);
		
		if(position>=0)
			return captionsSmiDefault.get(position).text;
		else
			return "";
	}
	
	private int getCaptionPosition(int currTime,int duration)
	{
		int size = captionsSmiDefault.size();
		
		// Assumes captions are spread evenly over the duration: 60000 ms into 600000 ms with 300
		// captions gives index 30. The long cast keeps the product from overflowing, and a
		// duration of 0 throws ArithmeticException.
		int idx = (int)((long)currTime*size/duration);
		
		if(idx>=size)
		{
			return -1;
		}
		
		int start = captionsSmiDefault.get(idx).start;
		int end = captionsSmiDefault.get(idx).end;
		
		// When the guess misses, the scan moves forward past its end or back before its start to
		// the nearest caption that could hold currTime, and returns -1 if currTime falls in the
		// gap beside it.
		if(start<=currTime)
		{
			if(end>=currTime)
			{
				return idx;
			}
			else
			{
				for(++idx;idx<size;++idx)
				{
					end = captionsSmiDefault.get(idx).end;
					
					if(currTime<=end)
					{
						start = captionsSmiDefault.get(idx).start;
						
						if(currTime<start)
							return -1;
						else
							return idx;
					}
				}
			}
		}
		else
		{
			for(--idx;idx>=0;--idx)
			{
				start = captionsSmiDefault.get(idx).start;
				
				if(currTime>=start)
				{
					end = captionsSmiDefault.get(idx).end;
					
					if(end<currTime)
						return -1;
					else
						return idx;
				}
			}
		}
		
		return -1;
	}
	
	private boolean isNumber(String input_string){

		boolean is_integer = false;

		try{
			Integer.parseInt(input_string);
			is_integer = true;
		}
		catch(Exception e){}

		return is_integer; 
	}

	/**
	 * Turns "00:01:02,500" into 500 + 2000 + 60000 = 62500 ms; fewer than four fields throws.
	 */
	private int time2int(String strTime){

		String time = strTime.trim();
		time = time.replace(",", ":");
		time = time.trim();
		time = time.replace(".", ":");
		StringTokenizer st = new StringTokenizer(time, ":");
		String hour = st.nextToken();
		String min = st.nextToken();
		String sec = st.nextToken();
		String msec = st.nextToken();
		return ( Integer.parseInt(msec) + 
				Integer.parseInt(sec) * 1000 + 
				Integer.parseInt(min) * 60 * 1000 +
				Integer.parseInt(hour) * 60 * 60 * 1000);		
	}

	private class Caption
	{
		private int start	= 0;
		private String text	= "";
		private int end		= -1;
		
		public Caption(){}
		
	}
}
