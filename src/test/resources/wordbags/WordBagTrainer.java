import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.Classifier;
import com.tormedor.bbn.WordBag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a serialised com.tormedor.bbn.Classifier, as ClassifierFactory reads it from
 * assets/wordbags, out of a training file beside this one: "[CLASS]" lines name a
 * ClassResult.CLASSES constant and the lines under them are examples of that class.
 *
 * One WordBag per class; every word of every line is added to every bag, as a hit for the
 * line's own class and a miss for the others, and WordBag.writeExternal works out the
 * probabilities. Each line counts REPEAT times, so that its words pass the bag's rule that
 * drops words seen fewer than 5 times.
 *
 * A single-file program (Java 11+), run against the compiled bbn classes:
 *   mvn -B -q compile
 *   java -cp target/classes src/test/resources/wordbags/WordBagTrainer.java \
 *       src/test/resources/wordbags/classifier.txt src/main/assets/wordbags/classifier.png
 *   java -cp target/classes src/test/resources/wordbags/WordBagTrainer.java \
 *       src/test/resources/wordbags/groceries.txt src/main/assets/wordbags/groceries.png
 */
public class WordBagTrainer
{
	private static final int REPEAT = 5;
	private static final int MIN_WORDS = 1;
	// Above the 0.5 of a line of unknown words, so that such a line is none of the classes
	private static final float MIN_PROB = 0.6f;
	// The tokens WordBag.getMessageProbability splits a line into
	private static final Pattern WORDS = Pattern.compile("\\w+|\\P{Space}");

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: WordBagTrainer <training.txt> <out.png>");
			System.exit(2);
		}

		Map<ClassResult.CLASSES, List<String>> lines = read(args[0]);

		ArrayList<WordBag> bags = new ArrayList<>();
		for (ClassResult.CLASSES cls : lines.keySet())
		{
			WordBag bag = new WordBag(cls, MIN_WORDS, MIN_PROB);
			for (Map.Entry<ClassResult.CLASSES, List<String>> e : lines.entrySet())
			{
				boolean hit = e.getKey() == cls;
				for (String line : e.getValue())
				{
					Matcher m = WORDS.matcher(line);
					while (m.find())
					{
						for (int i = 0; i < REPEAT; i++)
						{
							bag.add(m.group(), hit);
						}
					}
				}
			}
			bags.add(bag);
		}

		File target = new File(args[1]).getAbsoluteFile();
		target.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target)))
		{
			out.writeObject(new Classifier(bags));
		}
		System.out.println("Wrote " + args[1] + ": " + bags.size() + " classes");
	}

	private static Map<ClassResult.CLASSES, List<String>> read(String path) throws IOException
	{
		Map<ClassResult.CLASSES, List<String>> lines = new LinkedHashMap<>();
		List<String> cur = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
				{
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]"))
				{
					// valueOf, not fromString: a misspelt class must stop the build, not become UNKNOWN
					ClassResult.CLASSES cls = ClassResult.CLASSES.valueOf(line.substring(1, line.length() - 1));
					cur = lines.computeIfAbsent(cls, k -> new ArrayList<>());
				}
				else if (cur != null)
				{
					cur.add(line);
				}
			}
		}
		return lines;
	}
}
