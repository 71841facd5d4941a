/*
 * Holds the shared list of process entries in memory and broadcasts the whole list to every SSE
 * emitter after each add or remove. Entries are keyed by id, so adding one with an id already
 * present replaces the old entry. Other services register and remove processes here and query them
 * by type.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.dto.JProcessDTO;
import com.obroro.apphostredirect.entity.JProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class JProcessService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JProcessService.class);

	/* ATRIBUTES ================================= */
	private final List<JProcess> processes = new CopyOnWriteArrayList<>();
	/**
	 * A copy-on-write list lets broadcasts iterate while emitters are added or removed.
	 */
	final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();

	public List<JProcess> getProcessList() {
		// Returns the live list, not a copy.
		return processes;
	}

	/**
	 * @param id
	 * @return
	 */
	public JProcess getProcessListById(UUID id) {
		return this.processes.stream().filter(p -> p.getId().equals(id)).findAny().orElse(null);
    }

	/**
	 * @param type
	 * @return
	 */
	public List<JProcess> getProcessListByType(String type) {
        // Returns a new filtered list whose elements are the same process objects.
        return this.processes.stream().filter(p -> p.getType().equals(type)).collect(Collectors.toList());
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

	public void sendProcessList() {
		List<SseEmitter> deadEmitters = new ArrayList<>();
		this.emitters.forEach(emitter -> {
			try {
				// The DTO list is rebuilt for each emitter, so each one gets the list as it stands
				// at its send.
				List<JProcessDTO> list = this.processes.stream().map(p -> new JProcessDTO(p)).collect(Collectors.toList());
				emitter.send(SseEmitter.event().data(list));
			} catch (IOException ex) {
				LOGGER.error(ex.getLocalizedMessage(), ex);
				deadEmitters.add(emitter);
			}
		});
		this.emitters.removeAll(deadEmitters);
	}

	/**
	 * @param <S> 
	 * @param process
	 * @return
	 */
	public <S extends JProcess> boolean addProcess(S process) {
		boolean result;
		// A replaced entry is removed and the new one appended, so it moves to the end of the
		// list. The result comes from List.add and is true.
		JProcess current = this.getProcessListById(process.getId());
		if (current == null) {
			result = this.processes.add(process);
		} else {
			this.processes.remove(current);
			result = this.processes.add(process);
		}
		this.sendProcessList();
		return result;
    }
	
	/**
	 * @param <S>
	 * @param process
	 * @return
	 */
	public <S extends JProcess> boolean removeProcess(S process) {
		// Removal uses the process's equals; if nothing matches, false is returned, but the list
		// is still broadcast.
		boolean result = this.processes.remove(process);
		this.sendProcessList();
		return result;
    }

}
