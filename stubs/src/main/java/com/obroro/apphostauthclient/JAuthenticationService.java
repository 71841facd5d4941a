/*
 * Stand-in for the maker's sign-in client library, which no package registry serves. Its users
 * come from a small local file instead of the sign-in server.
 */
package com.obroro.apphostauthclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class JAuthenticationService {

    private final String usersFile;

    /** Tokens handed out by login, with the user that signed in. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    JAuthenticationService(String usersFile) {
        this.usersFile = usersFile;
    }

    public Response<JLoginResponse> login(JLogin login) throws IOException {
        for (String[] user : readUsers()) {
            if (user[0].equals(login.getUsername()) && user[1].equals(login.getPassword())) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user[0]);
                return Response.success(new JLoginResponse(toUser(user), new JToken(token)));
            }
        }
        return unauthorized();
    }

    public Response<JUser> validateToken(String token, String module) throws IOException {
        String username = tokens.get(token);
        for (String[] user : readUsers()) {
            if (user[0].equals(username)) {
                return Response.success(toUser(user));
            }
        }
        return unauthorized();
    }

    public Response<List<JUser>> getUsers() throws IOException {
        List<JUser> users = new ArrayList<>();
        for (String[] user : readUsers()) {
            users.add(toUser(user));
        }
        return Response.success(users);
    }

    private List<String[]> readUsers() throws IOException {
        List<String[]> users = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                users.add(line.split(":", -1));
            }
        }
        return users;
    }

    private static JUser toUser(String[] user) {
        return new JUser(user[0], user[2].isEmpty() ? null : user[2], Collections.singleton(ERole.valueOf(user[3])));
    }

    private static <T> Response<T> unauthorized() {
        return Response.error(401, ResponseBody.create(MediaType.get("text/plain"), "Unauthorized"));
    }
}
