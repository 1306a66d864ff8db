/*
 * Client helpers that are mostly independent of each other. They copy classpath resources to disk
 * and run Windows `wmic`, parsing its key=value output into ordered maps that feed the physical
 * core count. They find a process id by reflection or JNA and send Ctrl+C through the Windows
 * console. They build JavaFX currency strings that track the world manager's exchange rate, and
 * hold strong references so bindings are not collected. They also load program icons, mirror an
 * observable set as a list, and observe whether a node's window is showing.
 */
package com.selmero.client.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.selmero.client.config.Config;
import com.selmero.client.logic.WorldManager;
import com.selmero.common.model.Currency;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Window;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableNumberValue;
import javafx.beans.value.ObservableValue;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.fxmisc.easybind.EasyBind;
import org.fxmisc.easybind.monadic.MonadicBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ClientUtils
{
	private static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);

	/**
	 * Forwards every change to a replaceable delegate. One registered listener can be redirected
	 * with `setSingleInstance` without removing it and adding another. The default delegate does
	 * nothing.
	 */
	public static class SingleChangeListener<T> implements ChangeListener<T>
	{
		ChangeListener<T> singleInstance = (a, b, c) -> {
		};

		public SingleChangeListener()
		{
		}

		public SingleChangeListener(ChangeListener<T> singleInstance)
		{
			this.singleInstance = singleInstance;
		}

		public void setSingleInstance(ChangeListener<T> singleInstance)
		{
			this.singleInstance = singleInstance;
		}

		@Override
		public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue)
		{
			singleInstance.changed(observable, oldValue, newValue);
		}
	}

	public static void copyResourcesRecursive(String path, File toDir) throws IOException
	{
		// The identity function passes each resource stream through unchanged.
		copyResourcesRecursive(path, toDir, is -> is);
	}

	public static void copyResourcesRecursive(String path, File toDir,
											   Function<InputStream, InputStream> obfuscator) throws IOException
	{
		PathMatchingResourcePatternResolver r = new PathMatchingResourcePatternResolver();
		Resource root = r.getResource(path);
		Resource[] resources = r.getResources(path + "/**");
		for (Resource resource : resources)
		{
			// Directory entries show up as URIs ending in '/', and they have no content to copy.
			if (resource.getURI().toString().endsWith("/"))
				continue;
			// The relative part is found by stripping the root URI's length. For example, root
			// `.../web` and resource `.../web/css/a.css` give `/css/a.css`, which is then placed
			// under `toDir`.
			String relURI = resource.getURI().toString().substring(root.getURI().toString().length());
			File targetResFile = new File(toDir, relURI.toString());
			// Outside development mode the copies are scheduled for deletion when the JVM exits.
			if (!Config.INST.isDevelop())
				targetResFile.deleteOnExit();
			targetResFile.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(targetResFile);
				 InputStream is = obfuscator.apply(resource.getInputStream())) {
				IOUtils.copy(is, os);
			}
			catch (Exception ex)
			{
				throw new IOException("Copying resource " + resource + " to file " + targetResFile, ex);
			}
		}
	}

	/**
	 * Runs `wmic` with the given arguments and returns its standard output as lines, dropping
	 * blank ones. Any failure, including wmic being absent, becomes a UtilsException.
	 */
	public static List<String> getWmicInfo(String ... params) throws UtilsException
	{
		try
		{
			Process process = Runtime.getRuntime().exec(ArrayUtils.addAll(new String[] {"wmic"}, params));
			try (InputStream is = process.getInputStream()) {
				return new BufferedReader(new InputStreamReader(is)).lines()
						.filter(s -> !s.trim().isEmpty()).collect(Collectors.toList());
			}
		}
		catch (Throwable ex)
		{
			throw new UtilsException("Error executing wmic with args " + Arrays.toString(params), ex);
		}
	}

	/**
	 * Parses `/Format:List` output, splitting each line at its first '='. Lines without '=' are
	 * skipped. A repeated key, such as one per CPU, appends to that key's list in output order. So
	 * two lines `NumberOfCores=4` give {NumberOfCores: [4, 4]}.
	 */
	public static Map<String, List<String>> getWmicList(String ... params) throws UtilsException
	{
		List<String> info = getWmicInfo(ArrayUtils.addAll(params, "/Format:List"));
		Map<String, List<String>> ret = new LinkedHashMap<>();
		for (String s : info)
		{
			int idx = s.indexOf("=");
			if (idx >= 0)
			{
				List<String> vals = ret.computeIfAbsent(s.substring(0, idx), k -> new ArrayList<>());
				vals.add(s.substring(idx + 1));
			}
		}
		return ret;
	}

	/**
	 * Keeps only the listed keys, in argument order. Keys that are absent or mapped to null are
	 * left out, and a repeated key keeps its first position.
	 */
	public static <A,B> Map<A,B> submap(Map<A,B> m, A ... keys)
	{
		LinkedHashMap<A,B> ret = new LinkedHashMap<>();
		for (A key : keys)
		{
			B v = m.get(key);
			if (v != null)
				ret.put(key, v);
		}
		return ret;
	}

	/**
	 * Takes element `column` of each list, keeping key order. A list shorter than `column + 1`
	 * throws IndexOutOfBoundsException.
	 */
	public static <A,B> Map<A,B> select(Map<A, List<B>> m, int column)
	{
		LinkedHashMap<A,B> ret = new LinkedHashMap<>();
		for (Map.Entry<A, List<B>> entry : m.entrySet())
			ret.put(entry.getKey(), entry.getValue().get(column));
		return ret;
	}

	/**
	 * Uses the first CPU's NumberOfCores. A missing key, an unparsable value or a wmic failure
	 * falls back to the JVM's available processor count, which counts logical processors.
	 */
	public static int getCpuPhysicalCoreCount()
	{
		try
		{
			Map<String, List<String>> list = getWmicList("cpu", "get");
			return Integer.parseInt(list.get("NumberOfCores").get(0));
		}
		catch (Exception e)
		{
			logger.warn("Problems with getting wmic cpu info, defaulting to Java", e);
			return Runtime.getRuntime().availableProcessors();
		}
	}

	/**
	 * Returns the pid read by reflection from the process object, chosen by implementation class
	 * name. It returns -1 if the field can't be read, -2 for an unknown class, and -3 for any
	 * other failure.
	 */
	public static long getPID(Process p) {
		try
		{
			if (p.getClass().getName().equals("java.lang.UNIXProcess"))
			{
				try
				{
					Field f = p.getClass().getDeclaredField("pid");
					f.setAccessible(true);
					return f.getInt(p);
				} catch (Throwable e) {
					return -1;
				}
			}
			else if (p.getClass().getName().equals("java.lang.Win32Process") ||
					p.getClass().getName().equals("java.lang.ProcessImpl"))
			{
				// On Windows the field holds a native handle, and `GetProcessId` turns it into the
				// pid.
				long handl;
				try
				{
					Field f = p.getClass().getDeclaredField("handle");
					f.setAccessible(true);
					handl = f.getLong(p);
				} catch (Throwable e) {
					return -1;
				}
				try
				{
					Kernel32 kernel = Kernel32.INSTANCE;
					WinNT.HANDLE handle = new WinNT.HANDLE();
					handle.setPointer(Pointer.createConstant(handl));
					return kernel.GetProcessId(handle);
				} catch (Throwable e) {
					// If the JNA call fails, the raw handle value is returned instead of a pid.
					return handl;
				}
			}
			else
				return -2;
		}
		catch (Throwable t)
		{
			return -3;
		}
	}

	public static void sendCtrlC(Process process) {
		// The pid is narrowed to int for the Kernel32 call.
		int processId = (int) process.pid();

		// Ctrl+C goes to every process on the console: none is sent unless this application is on the process's
		// console (it would go to its parent's or its own), and this application ignores it until the process exits
		if (!Kernel32.INSTANCE.AttachConsole(processId))
			return;
		com.sun.jna.Function setConsoleCtrlHandler = com.sun.jna.Function.getFunction("kernel32", "SetConsoleCtrlHandler");
		setConsoleCtrlHandler.invokeInt(new Object[]{null, true});
		// Group 0 targets all processes attached to the console, which is why the handler above
		// had to be disabled first.
		Kernel32.INSTANCE.GenerateConsoleCtrlEvent(0, 0);
		Kernel32.INSTANCE.FreeConsole();
		// Ctrl+C handling is re-enabled only when the target exits. If it never exits, this
		// application keeps ignoring Ctrl+C.
		process.onExit().thenRun(() -> setConsoleCtrlHandler.invokeInt(new Object[]{null, false}));
	}

    /**
     * The binding recomputes when the amount or the exchange rate changes, and it re-reads the
     * native currency each time. The value is cast to Double, so the observable must hold a
     * double.
     */
    public static StringBinding formatNativeCurrency(int decimalPrecision, boolean forceRightCurSymbol, ObservableNumberValue nativeCur) {
        WorldManager WM = WorldManager.getInstance();
        return Bindings.createStringBinding(() -> String.format(formatCurrency(WM.getNativeCurrency(), decimalPrecision, forceRightCurSymbol),
                (Double) nativeCur.getValue()), nativeCur, WM.exchangeRate);
    }

    public static StringBinding convertNativeCurrency(int decimalPrecision, boolean forceRightCurSymbol, ObservableNumberValue btc) {
        WorldManager WM = WorldManager.getInstance();
        // The amount times the current exchange rate. For example, a rate of 30000 times 0.001
        // gives 30.0, shown as "$ 30.00" at precision 2.
        DoubleBinding fiatCounter = WM.exchangeRate.multiply(btc);
        return formatNativeCurrency(decimalPrecision, forceRightCurSymbol, fiatCounter);
    }

	/**
	 * Builds a format pattern, not a formatted value. For RUR the precision drops by 2, clamped at
	 * 0, and a space and a suffix character follow. So precision 2 gives "%.0f" plus the suffix.
	 * Other currencies use "$ %.Nf", or "%.Nf $" when the symbol is forced right.
	 */
	public static String formatCurrency(Currency currency, int decimalPrecision, boolean forceRightCurSymbol) {
		if (currency == Currency.RUR) {
			decimalPrecision -= 2;
			decimalPrecision = decimalPrecision < 0 ? 0 : decimalPrecision;
		}
		String fFormat = "%." + decimalPrecision + "f";
		if (currency == Currency.RUR)
			return fFormat + " \u0440";
		else
			return forceRightCurSymbol ? fFormat + " $" : "$ " + fFormat;
	}

	/**
	 * Nothing in this class removes entries, so every object passed to `noGc` stays reachable
	 * while the class is loaded.
	 */
	private static final List<Object> noGcRefs = new ArrayList<>();

	/**
	 * Keeps a strong reference to the object (e.g. a binding that only weak listeners would hold)
	 */
	public static synchronized <T> T noGc(T t)
	{
		// The method is synchronized because ArrayList is not thread-safe for concurrent adds.
		noGcRefs.add(t);
		return t;
	}

	/**
	 * The system icon of a program file; completes with null when it has none
	 */
	public static CompletableFuture<Image> getExeImage(String path)
	{
		// Runs on the common fork-join pool. The icon is painted into an ARGB image of its own
		// size and converted to a JavaFX image.
		return CompletableFuture.supplyAsync(() -> {
			Icon icon = FileSystemView.getFileSystemView().getSystemIcon(new File(path));
			if (icon == null)
				return null;
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			icon.paintIcon(null, image.getGraphics(), 0, 0);
			return SwingFXUtils.toFXImage(image, null);
		});
	}

	/**
	 * A list that follows the set
	 */
	public static <T> ObservableList<T> convertSetToList(ObservableSet<T> set)
	{
		ObservableList<T> list = FXCollections.observableArrayList(set);
		// The list starts as a copy in the set's iteration order, and later additions are
		// appended. The listener stays registered on the set, so the list lives as long as the set
		// does.
		set.addListener((SetChangeListener<T>) c -> {
			if (c.wasRemoved())
				list.remove(c.getElementRemoved());
			if (c.wasAdded())
				list.add(c.getElementAdded());
		});
		return list;
	}

	public static MonadicBinding<Boolean> getShowingProperty(Node node)
	{
		// Follows node, then scene, then window, then showing, re-selecting whenever the scene or
		// the window changes.
		return EasyBind.select(node.sceneProperty()).select(Scene::windowProperty).selectObject(Window::showingProperty);
	}

	public static void main_(String[] args) throws Exception
	{
		// Prints the detected physical core count. The submap call on an empty map returns an
		// empty map.
		System.out.println(ClientUtils.getCpuPhysicalCoreCount());
		Map<String, List<String>> map = new HashMap<>();
		submap(map, "");
	}
}
