/*
 * Stand-in de la página web (el navegador y el JavaScript de la aplicación de ITV que alojan el
 * applet): crea MiniAfirmaApplet, llama a init() y start() y luego lee de la entrada estándar una
 * llamada por línea, el nombre del método y sus argumentos separados por TAB ("\n" en un argumento
 * es un salto de línea), llama al método público del applet con ese nombre e imprime el resultado.
 */
package standin;

import es.gob.cytavex.miniapplet.MiniAfirmaApplet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class Page {

    public static void main(String[] args) throws Exception {
        MiniAfirmaApplet applet = new MiniAfirmaApplet();
        applet.init();
        applet.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().isEmpty()) continue;
            String[] call = line.split("\t", -1);
            try {
                System.out.println("=> " + call(applet, call));
            } catch (Exception e) {
                System.out.println("=> error: " + e);
            }
        }
        System.exit(0);
    }

    static Object call(MiniAfirmaApplet applet, String[] call) throws Exception {
        for (Method m : MiniAfirmaApplet.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(call[0]) || types.length != call.length - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String arg = call[i + 1].replace("\\n", "\n");
                args[i] = types[i] == int.class ? (Object) Integer.valueOf(arg) : arg;
            }
            return m.invoke(applet, args);
        }
        throw new NoSuchMethodException(call[0]);
    }
}
