/*
 * Samples the traffic counters of the active network interface every five seconds, keeps a rolling
 * history of up to 119 samples and pushes each new sample to registered SSE emitters. The active
 * interface name comes from a shell pipeline over ip addr show, and the counters come from parsing
 * /proc/net/dev. getNetworkStatus takes two samples about a second apart and turns the byte
 * differences into rates.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.dto.JNetworkInfoDTO;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JNetworkInfo;
import com.obroro.apphostredirect.entity.JNetworkInterface;
import com.obroro.apphostredirect.entity.JNetworkStatus;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class JNetworkInfoService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JNetworkInfoService.class);
	
	/* ATRIBUTES ============================ */
	private final List<JNetworkInfo> history = new ArrayList<>();
	/**
	 * A copy-on-write list lets sends iterate while emitters are added or removed from other
	 * threads.
	 */
	private final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();

	/**
	 * @return
	 */
	public List<JNetworkInfo> getHistory() {
		// Returns the live history list itself, which update keeps changing.
		return history;
	}

	/**
	 * fixedDelay counts 5 seconds from the end of the previous run, not from its start.
	 */
	@Scheduled(fixedDelay = 5000)
	public void update() {
		// Trimming happens before the new sample is read. At 119 samples one is dropped and one
		// added, so the size peaks at 119, and a null sample leaves it at 118.
		if (this.history.size() > 118) {
			this.history.remove(0);
		}
		JNetworkInfo info = this.getActiveNetworkInfo();
		// No sample is kept or sent when no interface could be read.
		if (info == null) {
			return;
		}
		this.history.add(info);
		this.sendNetworkInfo(info);
	}

	/**
	 * @param emitter
	 */
	public void addEmitter(final SseEmitter emitter) {
        emitters.add(emitter);
    }

	/**
	 * @param emitter
	 */
	public void removeEmitter(final SseEmitter emitter) {
        emitters.remove(emitter);
    }

	/**
	 * @param info
	 */
	public void sendNetworkInfo(JNetworkInfo info) {
		// Emitters whose send throws IOException are collected and removed after the loop, so one
		// failed client does not stop the others.
		List<SseEmitter> deadEmitters = new ArrayList<>();
		this.emitters.forEach(emitter -> {
			try {
				emitter.send(SseEmitter.event().data(new JNetworkInfoDTO(info)));
			} catch (IOException ex) {
				LOGGER.error(ex.getLocalizedMessage(), ex);
				deadEmitters.add(emitter);
			}
		});
		this.emitters.removeAll(deadEmitters);
	}

	/**
	 * @return
	 */
	public JNetworkStatus getNetworkStatus() {
		try {
			long startTime = System.currentTimeMillis();
			JNetworkInfo before = this.getActiveNetworkInfo();
			Thread.sleep(1000L);
			// Long division truncates to whole seconds: 1000 to 1999 ms elapsed all give 1.0.
			double duration = (System.currentTimeMillis() - startTime) / 1000L;
			JNetworkInfo after = this.getActiveNetworkInfo();
			double downloadDiff = after.getReceivedBytes() - before.getReceivedBytes();
			double uploadDiff = after.getSentBytes() - before.getSentBytes();
			double upload = (uploadDiff / duration) / 1024.0;  // in kb/s
			double download = (downloadDiff / duration) / 1024.0;  // in kb/s
			JNetworkStatus status = new JNetworkStatus(new Date());
			// The KiB/s value times 1024 and 1000 equals bytes per second times 1000. For example,
			// 2048 bytes in 1 s gives 2.0 KiB/s and is stored as 2048000.
			status.setDownload(download * 1024.0 * 1000);
			status.setUpload(upload * 1024.0 * 1000);
			return status;
		} catch (InterruptedException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
		return null;
	}

	/**
	 * @return
	 */
	public JNetworkInfo getActiveNetworkInfo() {
		try {
			// awk prints the last field of the first inet line that has a broadcast address, which
			// ip shows as the interface label. No output means no sample.
			String message = JShellUtil.executeCommand(new JCommand("ip addr show | awk '/inet.*brd/{print $NF; exit}'"));
			if (message == null || message.isEmpty()) {
				return null;
			}
			// The label must equal a parsed interface name exactly. The counters are copied into a
			// fresh sample stamped with the current time, or null is returned if no interface
			// matches.
			return this.getNetworkInterfaces().stream()
					.filter(ni -> ni.getInterfaceName().equals(message)).findAny()
					.map(ni -> {
						JNetworkInfo info = new JNetworkInfo(new Date());
						info.setReceivedBytes(ni.getNetworkInfo().getReceivedBytes());
						info.setReceivedPackets(ni.getNetworkInfo().getReceivedPackets());
						info.setSentBytes(ni.getNetworkInfo().getSentBytes());
						info.setSentPackets(ni.getNetworkInfo().getSentPackets());
						return info;
					}).orElse(null);
		} catch (IOException | InterruptedException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
		return null;
	}

	/**
	 * @return
	 */
	private List<JNetworkInterface> getNetworkInterfaces() {
		// If /proc/net/dev cannot be read, the error is logged and an empty list is returned.
		List<JNetworkInterface> networkInterfaces = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		try {
			File file = new File("/proc/net/dev");
			StringBuilder sb = new StringBuilder();
			byte[] bytes = new byte[1024];
			int read;
			try (InputStream in = new FileInputStream(file)) {
				while ((read = in.read(bytes)) != -1) {
					sb.append(new String(bytes, 0, read));
				}
			}
			StringTokenizer tok = new StringTokenizer(sb.toString(), "\n");
			int x = 0;
			while (tok.hasMoreTokens()) {
				final String line = tok.nextToken();
				// The first two lines of /proc/net/dev are column headers.
				if (x++ < 2) {
					continue;
				}
				lines.add(line);
			}
		} catch (IOException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
		lines.stream()
			.map((line) -> line.split("\\s+"))
			.forEachOrdered((words) -> {
				// Leading padding makes the first token empty, so the name is then in words[1] and
				// every counter one place further right.
				int first = words[0].length() > 0 ? 0 : 1;
				String sInterface = words[first];
				int index = sInterface.indexOf(':');
				// The jump flag is set when the colon is not the last character, that is, when the
				// first counter is joined to the name, as in "eth0:1234". Every later counter is
				// then one word further left. With "eth0: 1234 10 ..." the sent bytes are the
				// ninth word after the name, and with "eth0:1234 10 ..." they are the eighth.
				boolean jump = index != sInterface.length() - 1;
				String receivedBytes = jump ? sInterface.substring(index + 1) : words[first + 1];
				String receivedPackets = jump ? words[first + 1] : words[first + 2];
				String sentBytes = jump ? words[first + 8] : words[first + 9];
				String sentPackets = jump ? words[first + 9] : words[first + 10];
				// The counters are taken before the name is cut at the colon, because the joined
				// case reads received bytes from the text after it.
				if (index > -1) {
					sInterface = sInterface.substring(0, index);
				}
				JNetworkInfo networkInfo = new JNetworkInfo(new Date());
				networkInfo.setReceivedBytes(Long.parseLong(receivedBytes));
				networkInfo.setReceivedPackets(Long.parseLong(receivedPackets));
				networkInfo.setSentBytes(Long.parseLong(sentBytes));
				networkInfo.setSentPackets(Long.parseLong(sentPackets));
				JNetworkInterface nInterface = new JNetworkInterface();
				nInterface.setInterfaceName(sInterface);
				nInterface.setNetworkInfo(networkInfo);
				networkInterfaces.add(nInterface);
			});
		return networkInterfaces;
	}
	
}
