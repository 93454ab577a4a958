package veltanor.alexey.pribcess_multi_race.graphics;

import static android.opengl.GLES20.*;

import android.util.Log;

class ShaderHelper {
    static int createProgram(int vertexShaderId, int fragmentShaderId, String[] attributeNames) {
        final int programId = glCreateProgram();

        if (programId != 0) {
            // Associate the vertex shader with the program
            glAttachShader(programId, vertexShaderId);

            // Associate fragment shader with the program
            glAttachShader(programId, fragmentShaderId);
            
            // Bind attributes
            if (attributeNames != null) {
                final int size = attributeNames.length;
                for (int i = 0; i < size; i++) {
                    // Attribute i is bound to location i, so the array order must match the
                    // shader's attribute locations.
                    glBindAttribLocation(programId, i, attributeNames[i]);
                }
            }
            
            // Link the two shaders together into a program.
            linkProgram(programId);
        }      
        return programId;        
    }

    static int compileShader(int type, String shaderSrc) {

		String log = null;
        int shaderId = glCreateShader(type);

        if (shaderId != 0) {
            // Pass in the shader source.
            glShaderSource(shaderId, shaderSrc);

            // Compile the shader.
            glCompileShader(shaderId);
            
            // Get the compilation status.
            final int[] compileStatus = new int[1];
            glGetShaderiv(shaderId, GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed print log message and delete the shader.
            if (compileStatus[0] == 0) {

            	log = "Error compiling shader " + type + ":" + glGetShaderInfoLog(shaderId);
                Log.e("ShaderHelper", log);
                glDeleteShader(shaderId);
                
                shaderId = 0;
            }
        }
        
        if(shaderId == 0){
            // Creation or compilation failure throws; the message is null if glCreateShader
            // returned 0.
            throw new RuntimeException(log);
            
        }
        return shaderId;
   }   
  

     private static void linkProgram(int programId) {
        String log = null;
        // Link the two shaders together into a program.
        glLinkProgram(programId);
        
        // Get link program result
        final int[] linkStatus = new int[1];
        glGetProgramiv(programId, GL_LINK_STATUS, linkStatus, 0);
        
        // If the linking failed, print log message and delete the program.
        if (linkStatus[0] == 0) {

        	log = "Error creating program:" + glGetProgramInfoLog(programId);
            Log.e("ShaderHelper", log);
            glDeleteProgram( programId);
            
            // This clears only the local copy; the caller's id still refers to the deleted
            // program, but the exception that follows stops it being used.
            programId = 0;
        }
        

        if(programId == 0){
            throw new RuntimeException(log);
            
        }
        else
        	glUseProgram( programId);
    
    }
}
